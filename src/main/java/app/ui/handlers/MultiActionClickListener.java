/*
 * View click listener whose action depends on a type code. Type 0 handles MainActivity's region
 * button. Type 1 updates the email hint on the log-upload form when its checkbox changes. Any
 * other value selects a row in ProxyAppAdapter. Case 0 works with DialogActionClickListener and
 * MultiDialogClickListener, which supply the dialog's Disconnect and Cancel actions.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.proxy.settings.ProxyAppAdapter;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.MainActivity;
import com.selralor.eclipsevpn.coreui.ServerPicker;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int type;

    public final Object target;

    public MultiActionClickListener(Object object, int i) {
        this.type = i;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                MainActivity mainActivity = (MainActivity)this.target;

                VpnConnectionManager connectionManager = mainActivity.connectionManager;

                // When disconnected, the picker opens at once with request code 20. Otherwise a
                // warning dialog asks to disconnect first, and its positive button stops the VPN
                // and then opens the picker.
                if (VpnConnectionManager.currentState == VirtualPrivateNetworkService.ConnectionState.DISCONNECTED) {

                    connectionManager.launchActivityForResult(ServerPicker.class, 20);
                } else {

                    Context context = connectionManager.context;

                    // Layout direction 1 is right-to-left, which selects the RTL dialog theme.
                    boolean bool = (context.getResources().getConfiguration().getLayoutDirection() == 1);

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, bool ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr));

                    builder.setPositiveButton(R.string.disconnect, new DialogActionClickListener(connectionManager, 0));

                    builder.setNegativeButton(R.string.cancel, new MultiDialogClickListener(connectionManager, 0));

                    builder.setTitle(R.string.warning);

                    builder.setMessage(R.string.main_update_region_message);

                    // Not cancelable, so the dialog closes only through Disconnect or Cancel.
                    builder.setCancelable(false);

                    Dialog dialog = builder.create();

                    Window window = dialog.getWindow();

                    // getWindow can return null, hence the check. Text direction 5 is
                    // View.TEXT_DIRECTION_LOCALE, so dialog text follows the locale's direction.
                    if (window != null)

                        window.getDecorView().setTextDirection(5);

                    dialog.show();
                }

                // The region button is disabled in both branches, whether the picker opens at once
                // or the warning is shown.
                mainActivity.regionButton.setEnabled(false);
                return;
            }
            case 1: {
                UploadErrorLogsActivity logsActivity = (UploadErrorLogsActivity)this.target;
                int j = UploadErrorLogsActivity.DEFAULT_INT;
                // The clicked view is the checkbox itself. Ticking it makes the email required,
                // which LogUploadClickListener enforces on submit.
                boolean checked = ((CheckBox)view).isChecked();
                EditText emailText = (EditText)logsActivity.findViewById(R.id.upload_email_layout);
                TextView hintView = (TextView)logsActivity.findViewById(R.id.category_description3);
                // Clearing the error removes any earlier format message whenever the requirement
                // changes.
                emailText.setError(null);
                if (checked) {
                    hintView.setText(logsActivity.getString(R.string.email_hint_required));
                } else {
                    hintView.setText(logsActivity.getString(R.string.email_hint_optional));
                }
                return;
            }
            default: {
                ProxyAppAdapter.ProxyAppViewHolder holder = (ProxyAppAdapter.ProxyAppViewHolder)this.target;
                int j = ProxyAppAdapter.ProxyAppViewHolder.viewType;
                int position = holder.getAdapterPosition();
                // getAdapterPosition returns -1 (NO_POSITION) while the holder is detached or the
                // data is changing, so such clicks are ignored.
                if (position != -1) {
                    ProxyAppAdapter adapter = holder.adapter;
                    adapter.selectedItem = adapter.sortedList.get(position);
                    // A full refresh rebinds every row, so each one redraws against the new
                    // selectedItem.
                    holder.adapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }
}
