/*
 * Adapts a nullable FontResult for ResultDispatcher: a null result, as CallableTask delivers after
 * a failed call, is replaced by a failure with status -3 before dispatch.
 */
package app.fonts;

import app.fonts.FontLoader.FontResult;
import util.ResultCallback;

public class NullResultAcceptor implements ResultCallback<FontResult> {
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
