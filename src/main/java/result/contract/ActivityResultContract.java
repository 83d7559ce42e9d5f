package result.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Describes how to build an intent for a given input and how to turn the
 * returned result into an output.
 *
 * @param <I> The type required for starting an activity.
 * @param <O> The type returned to the caller after parsing the result.
 */
public abstract class ActivityResultContract<I, O> {
    /**
     * Creates the intent to launch for the given input.
     *
     * @param context Context to be used to create the intent
     * @param input   Input returned by caller.
     * @return Intent to launch.
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * Returns a result that is available without launching anything, or null.
     *
     * The default implementation always returns null.
     *
     * @param context The context to check for the synchronous result
     * @param input Input returned by caller.
     * @return a result, or null if an activity has to be launched.
     */
    public Result<O> getSynchronousResult(Context context, I input) {
        // Null means the contract always launches an activity.
        return null;
    }

    /**
     * Converts the result code and returned data into an output value.
     *
     * @param resultCode The integer result code returned by the started activity.
     * @param intent     The data returned by the activity.
     * @return O Output that can be handled by the caller.
     */
    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * Result represents the result of the contract's execution
     *
     * @param <T> The type of result stored on this object
     */
    public static final class Result<T> {
        /**
         * A null Result means "launch needed". A Result whose value is null is still a completed
         * synchronous result.
         */
        public final T value;

        public Result(T value) {
            this.value = value;
        }
    }
}
