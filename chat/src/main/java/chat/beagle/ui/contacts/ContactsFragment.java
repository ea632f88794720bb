package chat.beagle.ui.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import chat.beagle.R;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.databinding.FragmentContactsBinding;
import chat.beagle.model.ContactItem;
import chat.beagle.model.RuntimeData;

/**
 * The contact list: online contacts first, then all contacts under letter headers. A tap opens
 * the chat with that contact; the list is rebuilt on every "REFRESH_CONTACTS" broadcast.
 */
public class ContactsFragment extends Fragment {
    private ContactListAdapter adapter;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentContactsBinding binding = FragmentContactsBinding.inflate(inflater, container, false);
        adapter = new ContactListAdapter();
        adapter.setOnItemClickListener((itemView, position) -> {
            ContactItem item = adapter.getItem(position);
            if (item.isHeadSticky()) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("talkTo", item.getContact().getId());
            args.putSerializable("contact", item.getContact());
            NavHostFragment.findNavController(this).navigate(R.id.navigation_messages, args);
        });
        binding.contactListView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.contactListView.setAdapter(adapter);
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(CarrierClient.REFRESH_CONTACTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(refreshReceiver, filter);
        }
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        requireContext().unregisterReceiver(refreshReceiver);
    }

    private void refresh() {
        RuntimeData.getInstance().refreshContactItems();
        adapter.refresh(RuntimeData.getInstance().getContactItems());
    }
}
