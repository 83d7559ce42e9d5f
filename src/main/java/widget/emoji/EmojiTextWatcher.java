package widget.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A {@link TextWatcher} implementation that allows components to perform {@link
 * EmojiCompat}-mediated Emoji span addition and removal for editable text.
 */
public final class EmojiTextWatcher implements TextWatcher {

    /**
     * Adds emoji spans to text as it changes in one EditText; enabled can switch the watcher off
     * at any time.
     */
    public final EditText editText;
    public final boolean forceEmojiEnabled;

    public boolean enabled;
    public EmojiCompat.InitCallback reloadCallback;

    public EmojiTextWatcher(EditText editText, boolean forceEmojiEnabled) {
        this.editText = editText;
        this.forceEmojiEnabled = forceEmojiEnabled;
        enabled = true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
        // In a layout editor preview no emoji processing runs.
        if (editText.isInEditMode()) {
            return;
        }

        final boolean processEmojis =
                enabled && (forceEmojiEnabled || EmojiCompat.isConfigured());
        if (!processEmojis) {
            return;
        }
        // i1 is the replaced length and i2 the inserted length, so only edits that do not shrink
        // the text are processed.
        if (i1 > i2) {
            // removing characters, nothing to do
            return;
        }
        if (!(charSequence instanceof Spannable)) {
            // not spannable, nothing to do.
            return;
        }

        final int loadState = EmojiCompat.get().getLoadState();

        switch (loadState) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                Spannable spannable = (Spannable) charSequence;
                // Only the inserted range is scanned: for start 5 and i2 3 that is characters 5 to
                // 8. There is no limit on emoji count, and 0 selects the default replace strategy.
                EmojiCompat.get().process(spannable, start, start + i2, Integer.MAX_VALUE, 0);
                break;
            case EmojiCompat.LOAD_STATE_LOADING:
            case EmojiCompat.LOAD_STATE_DEFAULT:
                EmojiCompat emojiCompat = EmojiCompat.get();
                // One callback per watcher is kept, so repeated edits while loading register the
                // same object.
                if (reloadCallback == null) {
                    reloadCallback = new WeakEditTextCallback(editText);
                }
                emojiCompat.registerInitCallback(reloadCallback);
                break;
            // After a failed load the text stays unprocessed.
            case EmojiCompat.LOAD_STATE_FAILED:
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    /** A callback for reloading */
    public static class WeakEditTextCallback extends EmojiCompat.InitCallback {
        public final Reference<EditText> reference;

        public WeakEditTextCallback(EditText editText) {
            reference = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            // 1 is EmojiCompat.LOAD_STATE_SUCCEEDED, so the state check passes. A collected view
            // arrives as null and is ignored.
            reprocessEmojis(reference.get(), 1);
        }
    }

    /**
     * The method does not change the text of the EditText. It will reset the old Emoji Spans and add
     * new Emoji Spans. This has the same net effect of reprocessing the Emojis.
     */
    public static void reprocessEmojis(final EditText editText, final int state) {
        // Any other state, a missing view or a view without a window leaves the text untouched.
        if (state != EmojiCompat.LOAD_STATE_SUCCEEDED
                || editText == null
                || !editText.isAttachedToWindow()) {
            return;
        }
        // The selection is read before processing so it can be put back. A negative index means
        // that end is absent and is not restored.
        final Editable content = editText.getEditableText();
        final int start = Selection.getSelectionStart(content);
        final int end = Selection.getSelectionEnd(content);
        EmojiCompat.get().process(content);

        // Restore the selection that was there before processing
        if (start >= 0 && end >= 0) {
            Selection.setSelection(content, start, end);
        } else if (start >= 0) {
            Selection.setSelection(content, start);
        } else if (end >= 0) {
            Selection.setSelection(content, end);
        }
    }
}
