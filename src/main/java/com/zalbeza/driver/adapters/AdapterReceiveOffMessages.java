/*
 * Turns a JSON array of request records into one display string each and shows them in a
 * RecyclerView, one TextView per row. All parsing happens once in the constructor, and
 * onBindViewHolder only copies the prepared title into the row's titleTxt. The confirm field
 * chooses the wording: 0 builds a sent-request line from created_at, tel and party_title, 1 a
 * confirmed line with prize, and 2 a rejected line. Cases 1 and 2 use updated_at instead of
 * created_at. Dates are converted with ChangeDate.GregorianToPersian before being placed in the
 * text.
 */
package com.zalbeza.driver.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.driver.R;
import com.obnolix.driver.DataUtils.ChangeDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterReceiveOffMessages extends RecyclerView.Adapter<AdapterReceiveOffMessages.MyViewHolder> {
    private List<MessageObject> list;
    private Context context;
    public AdapterReceiveOffMessages (Context context, String list) {

        this.context = context;
        this.list = new ArrayList<>();

        // A JSONException stops parsing at the failing record; records already added stay in the
        // list and are shown.
        try {
            JSONArray jsonArray = new JSONArray(list);

            for(int i = 0; i< jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                int confirm = c.getInt("confirm");
                // Every title starts with the sendedrequestStr prefix; a confirm value other than
                // 0, 1 or 2 keeps only this prefix.
                String messageTitle = context.getString(R.string.sendedrequestStr) + " ";
                MessageObject messageObject = new MessageObject(messageTitle);
                switch (confirm) {
                    case 0:

                        // Takes the text before the first space and splits it on '-', so a value
                        // shaped like yyyy-MM-dd HH:mm:ss yields year, month and day strings,
                        // which are parsed as integers.
                        String[] gregorian_date = c.getString("created_at").split(" ")[0].split("-");
                        ChangeDate changeDate = new ChangeDate();
                        changeDate.GregorianToPersian(Integer.valueOf(gregorian_date[0]), Integer.valueOf(gregorian_date[1]), Integer.valueOf(gregorian_date[2]));
                        String persian_created_at = changeDate.toString();


                        messageTitle += (" " + persian_created_at + " " + context.getString(R.string.withphone) + " " +c.getString("tel") + " " + context.getString(R.string.forstr) + " " + c.getString("party_title") + " " + context.getString(R.string.sendedstr));
                        break;
                    case 1:
                        // A null updated_at leaves the switch early, so the record is still added,
                        // with only the prefix as its title.
                        if (c.isNull("updated_at"))
                            break;
                        String[] gregorian_date1 = c.getString("updated_at").split(" ")[0].split("-");
                        ChangeDate changeDate1 = new ChangeDate();
                        changeDate1.GregorianToPersian(Integer.valueOf(gregorian_date1[0]), Integer.valueOf(gregorian_date1[1]), Integer.valueOf(gregorian_date1[2]));
                        String persian_updated_at = changeDate1.toString();

                        messageTitle += (" " + persian_updated_at + " " + context.getString(R.string.bystr) + " " + c.getString("party_title") + " " + context.getString(R.string.confirmed) + " " +c.getString("prize") + " " + context.getString(R.string.addedtocreditstr));
                        break;
                    case 2:
                        if (c.isNull("updated_at"))
                            break;
                        String[] gregorian_date2 = c.getString("updated_at").split(" ")[0].split("-");

                        ChangeDate changeDate2 = new ChangeDate();
                        changeDate2.GregorianToPersian(Integer.valueOf(gregorian_date2[0]), Integer.valueOf(gregorian_date2[1]), Integer.valueOf(gregorian_date2[2]));
                        String persian_updated_at2 = changeDate2.toString();

                        messageTitle += (" " + persian_updated_at2 + " " + context.getString(R.string.bystr) + " " + c.getString("party_title") + " " + context.getString(R.string.rejectedstr));
                        break;
                }
                // The title was built up in a local string, so it is written back to the object
                // that was created with the bare prefix.
                messageObject.messageTitle = messageTitle;
                this.list.add(messageObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.receive_message_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.titleTxt.setText(list.get(position).getMessageTitle());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Keeps the row's titleTxt so that binding does not have to look the view up again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView titleTxt;
        public MyViewHolder(View itemView) {
            super(itemView);
            titleTxt = (TextView) itemView.findViewById(R.id.titleTxt);
         }
    }

    /**
     * As an inner class, each instance holds a reference to the enclosing adapter; the adapter can
     * set the private title directly, as the constructor does.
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
}
