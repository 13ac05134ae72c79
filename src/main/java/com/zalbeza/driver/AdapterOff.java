/*
 * Lists rewards (ProductOff) in a RecyclerView with a title, prize and logo image, and lets the
 * user request one for a mobile number. Binding tags each row's button with its position; a tap
 * opens a dialog, and its send button starts sendOffTask with the typed number and the reward's
 * id. The task posts the stored login, the id and the number as a multipart form to
 * ConstantUrl.DriverUrl and reports the JSON reply in a toast. The dialog and progress bar are
 * shared fields set by onClick and used by the task, so the task works on whichever dialog was
 * opened last.
 */
package com.zalbeza.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.obnolix.driver.R;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterOff extends RecyclerView.Adapter<AdapterOff.MyViewHolder> implements View.OnClickListener {

    private Context context ;
    private List<ProductOff> list ;
    /**
     * Loads logo images for NetworkImageView through the Volley queue below, checking an in-memory
     * cache first.
     */
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    /**
     * Set by onClick to the latest shown dialog; sendOffTask dismisses it on success.
     */
    private Dialog dialog;
    /**
     * Assigned in onClick from the popup; sendOffTask shows and hides it, so the task must not
     * start before onClick has run.
     */
    ProgressBar loginProgressBar;
    HttpHandler httpHandler ;
    Handler handler ;


    public AdapterOff(Context context, List<ProductOff> list ){
        this.context = context ;
        this.list = list ;

        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader= new ImageLoader(this.mRequestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache here counts entries, not bytes, since sizeOf is not overridden, so
                    // it holds at most 10 bitmaps keyed by URL and evicts the least recently used.
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(10);
                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }
                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
        httpHandler = new HttpHandler();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView titleTxt ;
        TextView priceTxt ;
        Button   receiveBtn ;
        NetworkImageView logoImg ;

        public MyViewHolder(View itemView) {
            super(itemView);
            titleTxt = (TextView)itemView.findViewById(R.id.titleTxt);
            priceTxt = (TextView)itemView.findViewById(R.id.priceTxt);
            receiveBtn = (Button)itemView.findViewById(R.id.receiveBtn);
            logoImg = (NetworkImageView) itemView.findViewById(R.id.logoImg);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_off, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.titleTxt.setText(list.get(position).getComment());
        holder.priceTxt.setText(list.get(position).getPrize());
        Log.e("lmlmlmllm" , list.get(position).getLogo());
        holder.logoImg.setImageUrl(list.get(position).getLogo(),mImageLoader);
        // The position is stored on the button so the one shared click listener, this adapter, can
        // look up the row's item in onClick.
        holder.receiveBtn.setTag(position);
        holder.receiveBtn.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // Reads back the position tagged in onBindViewHolder; the item itself is fetched later,
        // when send is pressed.
        final int position = (Integer)v.getTag();
        AlertDialog.Builder promptDialog = new AlertDialog.Builder(context);

        View convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.receive_popup, null);

        final EditText numberEt = (EditText) convertView.findViewById(R.id.numberEt);
        loginProgressBar = (ProgressBar) convertView.findViewById(R.id.loginProgressBar);
        Button sendBtn = (Button) convertView.findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // trim makes input of only spaces count as empty, so it shows an error rather than
                // sending.
                if (numberEt.getText().toString().trim().equals("") ){
                    numberEt.requestFocus();
                    numberEt.setError(context.getString(R.string.enter_mobile_number));
                }else {

                    // Argument order matters: doInBackground reads params[0] as the number and
                    // params[1] as the reward id.
                    new sendOffTask().execute(numberEt.getText().toString().trim() , list.get(position).getId());
                }

            }
        });

        promptDialog.setView(convertView);
        promptDialog.setCancelable(true);
        // show builds and displays the dialog and returns it, which is kept so the task can
        // dismiss it.
        dialog = promptDialog.show();
    }



    // params: mobile number, reward id
    public class sendOffTask extends AsyncTask<String, Void, JSONObject>{

        private String number ;
        private String id ;

        @Override
        protected void onPreExecute() {
            loginProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            number = params[0];
            id = params[1];
            // Credentials come from the userPref preferences; if either key is absent an empty
            // string is sent.
            SharedPreferences userPref = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
            String userName = userPref.getString("USERNAME", "");
            String password = userPref.getString("PASSWORD", "");

            RequestBody postBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", userName)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", "request_reward")
                    .addFormDataPart("party_id", id)
                    .addFormDataPart("mobile", number)
                    .build();

            // Runs on the background thread; a null reply, or one that is not valid JSON, leaves
            // jsonObject null.
            String returnedResp = httpHandler.makeOKHttpRequest(postBody ,ConstantUrl.DriverUrl);
            JSONObject jsonObject = null;
            if (returnedResp != null) {
                try {
                    jsonObject = new JSONObject(returnedResp);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return jsonObject ;
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            loginProgressBar.setVisibility(View.GONE);
            // null here means no reply or an unparseable one, and both show the check_internet
            // message.
            if (result != null) {
                try {
                    // A missing status or msg key throws JSONException and falls to
                    // server_response_error; any status other than ok leaves the dialog open with
                    // the entered number.
                    if (result.getString("status").equals("ok")) {

                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();

                        dialog.dismiss();

                    } else {
                        Toast.makeText(context,result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(context, context.getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.check_internet), Toast.LENGTH_LONG).show();
            }


        }
    }


}
