package app.view;

import androidx.core.widget.ContentLoadingProgressBar;

/**
 * The main screen's start-up indicator, shown while the start animation runs and hidden by
 * ConnectAnimatorListener when it ends.
 */
public final class ViewPresenter {
    public final ContentLoadingProgressBar view;

    public ViewPresenter(ContentLoadingProgressBar view) {
        this.view = view;
    }
}
