/*
 * Shows the user's name, id and address from RuntimeData, draws the address as a QR code, and lets
 * the user change the name. onCreateView inflates the layout and calls init, which binds and fills
 * the views before attaching listeners. The listeners read the bound fields, so binding must come
 * first. The Save action writes a new name to RuntimeData and then to the Carrier self info.
 * Tapping the id or address row toggles its expandable panel, and each panel's expansion turns
 * that row's right icon.
 */
package chat.beagle.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chat.beagle.R;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;
import chat.beagle.util.AppUtils;
import chat.beagle.util.XToastUtils;

import com.xuexiang.xqrcode.XQRCode;
import com.xuexiang.xui.widget.actionbar.TitleBar;
import com.xuexiang.xui.widget.layout.ExpandableLayout;
import com.xuexiang.xui.widget.textview.supertextview.SuperTextView;

import org.elastos.carrier.UserInfo;

public class SettingsFragment extends Fragment {
    private static final String TAG = "setting_fragment";
    /**
     * These fields are set once in initViews and read later by the listeners and the Save action.
     */
    private SuperTextView nameTextView;
    private SuperTextView addressTextView;
    private ExpandableLayout addressExpandableLayout;
    private TextView addressContentView;

    private SuperTextView idTextView;
    private ExpandableLayout idExpandableLayout;
    private TextView idContentView;
    private ImageView qrView;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        init(view);

        TitleBar titleBar = view.findViewById(R.id.titleBar_settings);

        // The action runs on each tap and reads the name from the centre edit field at that
        // moment.
        titleBar.addAction(new TitleBar.TextAction("Save") {
            @Override
            public void performAction(View view) {
                String name = nameTextView.getCenterEditValue();
                Log.d(TAG, "performAction: " + name);
                // The name is saved only if it is non-empty and there is no stored name or the
                // stored one differs. For example, stored "Ann" and typed "Ann" does nothing and
                // shows no toast, while typed "Bob" saves.
                if (!TextUtils.isEmpty(name) &&
                        (TextUtils.isEmpty(RuntimeData.getInstance().getUserName()) || !RuntimeData.getInstance().getUserName().equals(name))) {
                    // RuntimeData is updated before the Carrier call, so it keeps the new name
                    // even when the Carrier update throws.
                    RuntimeData.getInstance().setUserName(name);
                    try {
                        // The current self info is read, changed and written back, so only the
                        // name field changes.
                        UserInfo info = CarrierClient.getInstance(getContext()).getCarrier().getSelfInfo();
                        info.setName(name);
                        CarrierClient.getInstance(getContext()).getCarrier().setSelfInfo(info);
                    } catch (Exception e) {
                        Log.e(TAG, "performAction: set carrier name error");
                        Log.e(TAG, "performAction: ", e);
                    }

                    // The toast shows once the name passes the check, whether or not the Carrier
                    // update succeeded.
                    XToastUtils.success("save success");
                }
            }
        });

        return view;
    }

    private void init(View view){
        initViews(view);
        initListeners();
    }

    private void initViews(View view){
        if(view == null){
            return;
        }
        nameTextView = view.findViewById(R.id.setting_name);
        addressTextView = view.findViewById(R.id.setting_address);
        addressExpandableLayout = view.findViewById(R.id.setting_address_expandable_layout);
        addressContentView = view.findViewById(R.id.setting_address_content);

        idTextView = view.findViewById(R.id.setting_id);
        idExpandableLayout = view.findViewById(R.id.setting_id_expandable_layout);
        idContentView = view.findViewById(R.id.setting_id_content);
        qrView = view.findViewById(R.id.iv_qrcode);

        nameTextView.getCenterEditText().setText(RuntimeData.getInstance().getUserName());
        idContentView.setText(RuntimeData.getInstance().getUserId());
        idTextView.getRightTextView().setText(RuntimeData.getInstance().getUserId());
        addressContentView.setText(RuntimeData.getInstance().getUserAddress());
        addressTextView.getRightTextView().setText(RuntimeData.getInstance().getUserAddress());
        // The address is encoded as a 400 by 400 QR bitmap with no logo.
        qrView.setImageBitmap(XQRCode.createQRCodeWithLogo(RuntimeData.getInstance().getUserAddress(), 400, 400, null));
    }

    private void initListeners(){
        addressTextView.setOnSuperTextViewClickListener(v -> {
            if (addressExpandableLayout != null) {
                addressExpandableLayout.toggle();
                // toggle runs first, so isExpanded gives the new state and the text is copied only
                // when the panel opens.
                if (addressExpandableLayout.isExpanded()) {
                    AppUtils.copy(getContext(), addressContentView.getText());
                }
            }
        });
        addressExpandableLayout.setOnExpansionChangedListener((fraction, state) -> {
            if (addressTextView != null) {
                if (addressTextView.getRightIconIV() != null) {
                    // The fraction runs from 0 to 1 and maps to 0 to 90 degrees, so a half-open
                    // panel turns the icon 45 degrees.
                    addressTextView.getRightIconIV().setRotation(fraction * 90);
                }
            }
        });

        idTextView.setOnSuperTextViewClickListener(v -> {
            if (idExpandableLayout != null) {
                idExpandableLayout.toggle();
                if (idExpandableLayout.isExpanded()) {
                    AppUtils.copy(getContext(), idContentView.getText());
                }
            }
        });
        idExpandableLayout.setOnExpansionChangedListener((fraction, state) -> {
            if (idTextView != null) {
                if (idTextView.getRightIconIV() != null) {
                    idTextView.getRightIconIV().setRotation(fraction * 90);
                }
            }
        });
    }
}
