/*
 * Binds a mixed list of CallRecord and Message objects to the same call_record_item row layout in
 * a RecyclerView. refresh replaces the list contents and redraws every row. onBindViewHolder
 * chooses the fields by runtime type and switches name and id to the online colour when
 * RuntimeData reports that user as online. Row clicks go through the ViewHolder to an optional
 * OnItemClickListener together with the adapter position.
 */
package chat.beagle.ui.recent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.beagle.R;
import chat.beagle.model.CallRecord;
import chat.beagle.model.Contact;
import chat.beagle.model.ContactWallet;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * @description 通话记录和消息适配器
 */
public class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.ViewHolder> {
    private static final String TAG = "CallRecordAdapter";
    /**
     * Pattern for message timestamps: a four-digit year, month and day separated by dashes, then
     * 24-hour time with seconds.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Only CallRecord and Message items get their fields set in onBindViewHolder.
     */
    private List<Object> mDataList;
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public CallRecordAdapter() {
        mDataList = new ArrayList<>();
    }

    public CallRecordAdapter(Collection<Object> list) {
        // Copies the given collection, so later changes to it don't reach the adapter.
        mDataList = new ArrayList<>(list);
    }

    /**
     * A null list is ignored and the current rows stay; an empty list clears them. Every row is
     * redrawn through notifyDataSetChanged rather than diffed.
     */
    public void refresh(Collection<Object> list) {
        if (list != null) {
            mDataList.clear();
            mDataList.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.call_record_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Object data = mDataList.get(position);
        if (data instanceof CallRecord) {
            CallRecord callRecord = (CallRecord) data;
            viewHolder.nameTextView.setText(callRecord.getUserName());
            viewHolder.idTextView.setText(callRecord.getUserId());
            viewHolder.dateTextView.setText(callRecord.getDate());
            // The call record's date text is shown as the record supplies it; only Message dates
            // are formatted in this adapter.
            viewHolder.contentTextView.setText(callRecord.isCallOut() ? "Outgoing call" : "Incoming call");
            // Base colours are reset on every bind because holders are recycled; without the
            // reset, a row reused from an online user would keep the online colour.
            viewHolder.nameTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.contact_item_name));
            viewHolder.idTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.xui_config_color_light_blue_gray));
            viewHolder.dateTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.xui_config_color_light_blue_gray));

            // A Contact carrying only the id is wrapped in a ContactWallet so that RuntimeData's
            // online check can be asked about this user id.
            Contact contact = new Contact();
            contact.setId(callRecord.getUserId());
            if (RuntimeData.getInstance().isContactOnline(new ContactWallet(contact))) {
                viewHolder.nameTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.online_color));
                viewHolder.idTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.online_color));
            }
        } else if (data instanceof Message) {
            Message message = (Message) data;
            viewHolder.nameTextView.setText(message.getUser().getName());
            viewHolder.idTextView.setText(message.getUser().getId());
            // Uses the same pattern that RecentFragment uses to parse message dates, so a parsed
            // date is shown in its stored text form.
            viewHolder.dateTextView.setText(SIMPLE_DATE_FORMAT.format(message.getCreatedAt()));
            viewHolder.contentTextView.setText(message.getText());
            viewHolder.nameTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.contact_item_name));
            viewHolder.idTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.xui_config_color_light_blue_gray));
            viewHolder.dateTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.xui_config_color_light_blue_gray));

            Contact contact = new Contact();
            contact.setId(message.getUser().getId());
            if (RuntimeData.getInstance().isContactOnline(new ContactWallet(contact))) {
                viewHolder.nameTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.online_color));
                viewHolder.idTextView.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.online_color));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameTextView;
        TextView idTextView;
        TextView dateTextView;
        TextView contentTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.call_record_name);
            idTextView = itemView.findViewById(R.id.call_record_id);
            dateTextView = itemView.findViewById(R.id.call_record_date);
            contentTextView = itemView.findViewById(R.id.call_record_content);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the item left the
                // adapter before the click was handled; the listener receives that value
                // unchanged.
                mOnItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
