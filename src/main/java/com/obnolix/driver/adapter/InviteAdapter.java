/*
 * Feeds invite rows to a RecyclerView, one row per InviteObject, and keeps the host screen told
 * whether the list is empty. The emptiness report goes through the callback interface both when
 * the adapter is built and on each refreshList call. onCreateViewHolder inflates
 * invite_people_row, the ViewHolder looks up its five TextViews once, and onBindViewHolder copies
 * the object's five text values into them.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.InviteObject;
import com.obnolix.driver.R;

import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter<InviteAdapter.ViewHolder> {

    private List<InviteObject> list;
    private Context context;

    /**
     * Implemented by the host so it can swap between the list and an empty-state view.
     */
    public interface ShowInvitePeopleEmptyViewInterface {
        void showInvitePeopleEmptyView(boolean isEmpy);
    }

    ShowInvitePeopleEmptyViewInterface showInvitePeopleEmptyViewInterface;

    /**
     * The callback fires before the constructor returns, so the host must be ready to handle it at
     * that point; list must not be null.
     */
    public InviteAdapter(Context context, List<InviteObject> list , ShowInvitePeopleEmptyViewInterface showInvitePeopleEmptyViewInterface) {
        this.context = context;
        this.showInvitePeopleEmptyViewInterface=showInvitePeopleEmptyViewInterface;
        this.list = list;
        if (list.size()>0)
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(false);
        else
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(true);
    }

    /**
     * Replaces the list reference rather than copying it, reports emptiness, then redraws; the
     * order lets the empty view update even when no rows remain.
     */
    public void refreshList(List<InviteObject> list) {
        this.list = list;
        if (list.size()>0)
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(false);
        else
            showInvitePeopleEmptyViewInterface.showInvitePeopleEmptyView(true);
        // Without this the RecyclerView would keep showing rows from the old list.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView totalComisionTxt, lastComisionTxt, lastTransitTxt, nameTxt, typeTxt;

        public ViewHolder(View itemView) {
            super(itemView);
            totalComisionTxt = (TextView) itemView.findViewById(R.id.totalComisionTxt);
            lastComisionTxt = (TextView) itemView.findViewById(R.id.lastComisionTxt);
            lastTransitTxt = (TextView) itemView.findViewById(R.id.lastTransitTxt);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTxt);
            typeTxt = (TextView) itemView.findViewById(R.id.typeTxt);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only to supply layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.invite_people_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is always within 0 to getItemCount() - 1, so it indexes the current list
        // directly.
        InviteObject object = list.get(position);
        holder.lastComisionTxt.setText(object.getLastComisionTxt());
        holder.lastTransitTxt.setText(object.getLastTransitTxt());
        holder.nameTxt.setText(object.getNameTxt());
        holder.typeTxt.setText(object.getTypeTxt());
        holder.totalComisionTxt.setText(object.getTotalComisionTxt());

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
