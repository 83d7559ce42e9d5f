/*
 * Views are found once in the constructor. setAppEntry only stores the entry and asks for a
 * rebind. executeBindings later writes the entry's label and icon into the views, so the row
 * changes when the pending binding runs, not inside the setter.
 */
package bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import apps.AppEntry;

import com.selralor.EclipseVPN.R;

/**
 * Binding of layout proxy_app_exclusion_row_item: variable appEntry, shown as the app's icon and
 * label; checkButton shows the selection.
 */
public class ProxyAppExclusionRowItemBinding extends ViewDataBinding {
    public static final int DEFAULT_INT = 0;

    public final RadioButton checkButton;
    public final ImageView appIcon;
    public final TextView appLabel;

    public AppEntry appEntry;

    public ProxyAppExclusionRowItemBinding(View root) {
        super(root);
        checkButton = root.findViewById(R.id.checkButton);
        appIcon = root.findViewById(R.id.appIcon);
        appLabel = root.findViewById(R.id.appLabel);
    }

    public void setAppEntry(AppEntry appEntry) {
        this.appEntry = appEntry;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // A null entry clears both the label and the icon, so a reused row shows nothing left
        // over.
        appLabel.setText(appEntry != null ? appEntry.label : null);
        appIcon.setImageDrawable(appEntry != null ? appEntry.icon : null);
    }
}
