/*
 * Builds one message sentence per entry of a JSON array string at construction and shows each
 * sentence in a row. Each entry's "confirm" value picks which date field and which resource
 * strings make up the sentence. The date's year, month and day are passed to
 * ChangeDate.GregorianToPersian, and its toString is inserted. After parsing, the constructor
 * reports through ShowReceiveEmptyViewInterface whether any messages were built. No method here
 * changes the list later.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.ChangeDate;
import com.obnolix.driver.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecieveMessageAdapter extends RecyclerView.Adapter<RecieveMessageAdapter.MyViewHolder> {

    private Context context;
    private List<MessageObject> list;


    /**
     * messageList must be JSON array text. A JSONException at any entry stops the loop and keeps
     * the messages built before it.
     */
    public RecieveMessageAdapter(Context context, String messageList, ShowReceiveEmptyViewInterface showReceiveEmptyViewInterface) {
        this.context = context;
        list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(messageList);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Status 0 uses created_at. Status 1 uses updated_at and adds the prize. Status 2
                // uses updated_at. Any other value, or a null or empty updated_at, leaves only the
                // base prefix.
                int status = obj.getInt("confirm");
                // The prefix ends with a space, and each appended part starts with one, so the two
                // are joined by a double space.
                String baseTitle = context.getString(R.string.sendedrequestStr) + " ";
                MessageObject messageObject = new MessageObject(baseTitle);

                switch (status) {
                    case 0:
                        String date = obj.getString("created_at");
                        // Takes the text before the first space and splits it on "-" into year,
                        // month and day. With a "YYYY-MM-DD hh:mm:ss" value, the three parts
                        // become integers. A non-numeric part throws NumberFormatException, which
                        // the JSONException catch below does not handle.
                        String[] splitedDate = date.split(" ");
                        String[] explodedDate = splitedDate[0].split("-");
                        ChangeDate changeDate = new ChangeDate();
                        changeDate.GregorianToPersian(Integer.valueOf(explodedDate[0]), Integer.valueOf(explodedDate[1]), Integer.valueOf(explodedDate[2]));
                        // The sentence order is date, withphone, tel, forstr, party_title,
                        // sendedstr.
                        baseTitle += (" " + changeDate.toString() + " " + context.getString(R.string.withphone) + " " + obj.getString("tel") + " " + context.getString(R.string.forstr) + " "
                                + obj.getString("party_title") + " " + context.getString(R.string.sendedstr));
                        break;
                    case 1:
                        // isNull is true for both a missing key and a JSON null, and the
                        // empty-string check also skips, so such entries keep only the prefix.
                        if (!obj.isNull("updated_at") && !obj.getString("updated_at").equals("")) {

                            String tmpDate = obj.getString("updated_at");
                            String[] splitedTmpDate = tmpDate.split(" ");
                            String[] explodedTmpDate = splitedTmpDate[0].split("-");
                            ChangeDate tmpChangeDate = new ChangeDate();
                            tmpChangeDate.GregorianToPersian(Integer.valueOf(explodedTmpDate[0]), Integer.valueOf(explodedTmpDate[1]), Integer.valueOf(explodedTmpDate[2]));
                            // The sentence order is date, bystr, party_title, confirmed, prize,
                            // addedtocreditstr.
                            baseTitle += (" " + tmpChangeDate.toString() + " " + context.getString(R.string.bystr) + " " + obj.getString("party_title") + " " + context.getString(R.string.confirmed) + " " +
                                    obj.getString("prize") + " " + context.getString(R.string.addedtocreditstr));
                        }

                        break;
                    case 2:
                        if (!obj.isNull("updated_at") && !obj.getString("updated_at").equals("")) {

                            String tmpDate = obj.getString("updated_at");
                            String[] splitedTmpDate = tmpDate.split(" ");
                            String[] explodedTmpDate = splitedTmpDate[0].split("-");
                            ChangeDate tmp2ChangeDate = new ChangeDate();
                            tmp2ChangeDate.GregorianToPersian(Integer.valueOf(explodedTmpDate[0]), Integer.valueOf(explodedTmpDate[1]), Integer.valueOf(explodedTmpDate[2]));
                            // Same as status 1, but ends with rejectedstr and adds no prize.
                            baseTitle += (" " + tmp2ChangeDate.toString() + " " + context.getString(R.string.bystr) + " " + obj.getString("party_title") + " " + context.getString(R.string.rejectedstr));
                        }

                        break;
                }
                // Overwrites the prefix given to the MessageObject constructor with the full
                // sentence.
                messageObject.messageTitle = baseTitle;
                list.add(messageObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This sits outside the try, so emptiness is reported even after a parse error.
        if (list.size() > 0)
            showReceiveEmptyViewInterface.showReceiveEmptyView(false);
        else
            showReceiveEmptyViewInterface.showReceiveEmptyView(true);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =
                LayoutInflater.from(context).inflate(R.layout.recieve_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.messageTxt.setText(list.get(position).getMessageTitle());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface ShowReceiveEmptyViewInterface {

        void showReceiveEmptyView(boolean show);
    }

    /**
     * Holds one finished message sentence. The enclosing adapter writes messageTitle directly
     * after building it.
     */
    public class MessageObject {

        private String messageTitle;

        public MessageObject(String messageTitle) {
            this.messageTitle = messageTitle;
        }

        public String getMessageTitle() {
            return messageTitle;
        }

    }


    class MyViewHolder extends RecyclerView.ViewHolder {


        TextView messageTxt;


        public MyViewHolder(View itemView) {
            super(itemView);
            messageTxt = itemView.findViewById(R.id.messageTxt);
        }
    }

}
