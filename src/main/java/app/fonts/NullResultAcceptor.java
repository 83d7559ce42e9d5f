package app.fonts;

import app.fonts.FontLoader.FontResult;
import androidx.core.util.Consumer;

public class NullResultAcceptor implements Consumer<FontResult> {
    public final ResultDispatcher dispatcher;

    public NullResultAcceptor(ResultDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void accept(FontResult fontResult) {
        if (fontResult == null) {
            fontResult = new FontResult(-3);
        }
        dispatcher.dispatch(fontResult);
    }
}
