/*
 * Shows a combined, newest-first list of call records and messages from RuntimeData and starts a
 * call when a row is tapped. onCreateView publishes the fragment through the static INSTANCE,
 * which onDestroy clears, then builds the list and loads it; pull-to-refresh and outside callers
 * reload through loadRecords. A tap reads the user id from the row. An online contact is called
 * directly through WebrtcClient; an offline one gets push invites, a socket call and a 60-second
 * disconnect timer. Both paths open the call screen through MainActivity with the talkTo id and a
 * call status.
 */
package chat.beagle.ui.recent;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.model.CallRecord;
import chat.beagle.model.Contact;
import chat.beagle.model.ContactWallet;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.model.User;
import chat.beagle.model.UserMessage;
import chat.beagle.socketio.SocketCallManager;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.util.PushUtil;
import chat.beagle.util.XToastUtils;

import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.XLinearLayoutManager;
import com.xuexiang.xui.widget.statelayout.StatefulLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.elastos.carrier.webrtc.WebrtcClient;

public class RecentFragment extends Fragment {
    /**
     * Set in onCreateView and cleared in onDestroy, so outside code can reach the live fragment,
     * for example to call loadRecords; it is null while no fragment exists.
     */
    public static RecentFragment INSTANCE = null;
    private static final String TAG = "RecentFragment";
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * A single static handler for all instances; posting DISCONNECT_CALLBACK to it schedules the
     * timeout for offline calls.
     */
    public static Handler DISCONNECT_HANDLER = new Handler();
    /**
     * Fired 60 seconds after an offline invite is pushed: ends the socket call, clears cached call
     * data and drops any open call.
     */
    public static Runnable DISCONNECT_CALLBACK = () -> {
        SocketCallManager.getInstance(MainActivity.getInstance()).getSocketProvider().disconnect();
        RuntimeData.getInstance().clearCacheCallData();
        if(CallFragment.INSTANCE != null){
            CallFragment.INSTANCE.disconnect();
        }
    };

    private RecyclerView recyclerView;
    private CallRecordAdapter callRecordAdapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Switches between the list and the empty-data view; loadRecords' UI task calls showEmpty or
     * showContent on it.
     */
    StatefulLayout mStatefulLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        INSTANCE = this;
        View root = inflater.inflate(R.layout.fragment_recent, container, false);
        initViews(root);
        // Must be found before loadRecords runs, because the UI task posted by loadRecords uses
        // it.
        mStatefulLayout = root.findViewById(R.id.recent_stateful);
        loadRecords();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
    }

    private void initViews(View root) {
        refreshLayout = root.findViewById(R.id.call_record_refresh_layout);
        recyclerView = root.findViewById(R.id.call_record_recycler_view);
        refreshLayout.setOnRefreshListener(() -> loadRecords());
        callRecordAdapter = new CallRecordAdapter();
        callRecordAdapter.setOnItemClickListener((view, position) -> {
            // The callee id is read from the tapped row's id text, which onBindViewHolder filled
            // with the user id, not from the adapter list by position.
            TextView callRecordIdTextView = view.findViewById(R.id.call_record_id);

            Bundle data = new Bundle();
            final String talkTo = callRecordIdTextView.getText().toString();
            data.putString("talkTo", talkTo);

            Contact contact = new Contact();
            contact.setId(talkTo);
            // Offline callee: the destination is cached and a fresh call id is sent in the invites
            // so the callee can join the same call.
            if (!RuntimeData.getInstance().isContactOnline(new ContactWallet(contact))) {
                RuntimeData.getInstance().setCacheCallingDestination(talkTo);
                try {
                    data.putString("status", CallFragment.CallStatus.connecting.name());
                    String myId = RuntimeData.getInstance().getUserId();
                    String name = RuntimeData.getInstance().getUserName();
                    // The new random id is stored first because the payload reads it back through
                    // getCurrentCallId.
                    RuntimeData.getInstance().setCurrentCallId(UUID.randomUUID().toString());
                    String payload = PushUtil.buildPayload(myId, name, RuntimeData.getInstance().getCurrentCallId(), false);
                    String content = myId + " is calling...";
                    // One payload goes out three ways: notification, FCM notification and push. An
                    // exception skips the rest of this block, but navigation still follows with
                    // status connecting.
                    PushUtil.notification(talkTo, "Invite Call", content, payload);
                    PushUtil.notificationFCM(talkTo, "Invite Call", content, payload);
                    PushUtil.push(talkTo, payload);
                    // The caller waits for the callee in the call's signalling room.
                    RuntimeData.getInstance().setCurrentCallType(RuntimeData.CallType.SOCKET_IO);
                    SocketCallManager.getInstance(requireContext()).makeSocketCall(talkTo, false);
                    // Schedules DISCONNECT_CALLBACK 60000 ms (60 s) later on the shared handler;
                    // nothing in this class cancels it.
                    DISCONNECT_HANDLER.postDelayed(DISCONNECT_CALLBACK, 60000);
                } catch (Exception e) {
                    Log.e(TAG, "onItemClick: ", e);
                    XToastUtils.error("call push error.");
                }
            } else {
                try {
                    // Online callee: the call goes directly over WebRTC; on failure the return
                    // skips navigation, unlike the offline path.
                    data.putString("status", CallFragment.CallStatus.calling.name());
                    WebrtcClient.getInstance().makeCall(talkTo);
                } catch (Exception e) {
                    Log.e(TAG, "onCreateView: make call error", e);
                    XToastUtils.error("make call error!!!");
                    return;
                }
            }
            MainActivity.navigateToCall(data);
        });
        layoutManager = new XLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 0);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(callRecordAdapter);
        // Five colours that the refresh spinner cycles through.
        refreshLayout.setColorSchemeColors(0xFF0099CC, 0xFFFF4444, 0xFF669900, 0xFFAA66CC, 0xFFFF8800);
    }

    public void loadRecords() {
        List<CallRecord> callRecordList = RuntimeData.getInstance().getCallRecordList();
        List<UserMessage> userMessageList = RuntimeData.getInstance().getMessageList();
        // Call records are copied into a new list of Object so that messages can be mixed in
        // without changing RuntimeData's list.
        List<Object> recordList = new ArrayList<>(callRecordList);
        if (userMessageList != null) {
            for (int i = 0; i < userMessageList.size(); i++) {
                try {
                    UserMessage userMessage = userMessageList.get(i);
                    String id = userMessage.getId();
                    String userId = userMessage.getUserId();
                    String text = userMessage.getMessage();
                    Date date = SIMPLE_DATE_FORMAT.parse(userMessage.getDate());
                    // The sender id serves as both the user id and the name; a date that fails to
                    // parse skips only that one message.
                    Message message = new Message(id, new User(userId, userId, null, true), text, date);
                    recordList.add(message);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing message: ", e);
                }
            }
        }
        // Newest first
        Collections.sort(recordList, (o1, o2) -> {
            // An item that is not a CallRecord is treated as a Message. The arguments are reversed
            // to sort newest first: for 1000 ms against 2000 ms, Long.compare(2000, 1000) is
            // positive, so the 2000 item comes first.
            long date1, date2;
            if (o1 instanceof CallRecord) {
                date1 = ((CallRecord) o1).getDateMillis();
            } else {
                date1 = ((Message) o1).getCreatedAt().getTime();
            }
            if (o2 instanceof CallRecord) {
                date2 = ((CallRecord) o2).getDateMillis();
            } else {
                date2 = ((Message) o2).getCreatedAt().getTime();
            }
            return Long.compare(date2, date1);
        });
        // UI changes are posted to the UI thread, so loadRecords may be called from a background
        // thread.
        getActivity().runOnUiThread(() -> {
            // An empty result shows the empty state without refreshing the adapter, so the earlier
            // rows stay in it underneath.
            if (recordList.isEmpty()) {
                mStatefulLayout.showEmpty(R.string.empty_data);
            } else {
                callRecordAdapter.refresh(recordList);
                mStatefulLayout.showContent();
            }
            // Stops the spinner after pull-to-refresh and after direct calls alike.
            if(refreshLayout != null)
                refreshLayout.setRefreshing(false);
        });
    }
}
