/*
 * Splits a Retrofit callback into a step run on the thread that delivers the response and a step
 * posted to the main looper. Parent holds that logic for one call; ThreadedRetrofitCallback wraps
 * a Parent whose main-thread steps call its own abstract methods instead of children. A
 * RuntimeException in the first step skips the second and is posted as a failure.
 */
package cynelia.com.occasio.api.retrofit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a response into its result on the callback executor (the onAsync steps), then hands the
 * result on on the main thread (the onThreaded steps). An exception in an onAsync step is handed
 * on as a failure.
 */
public abstract class ThreadedRetrofitCallback implements Callback<ResponseBody> {

    /**
     * Typed as Object, but steps passes the response's ResponseBody through.
     */
    public abstract Object onAsyncResponseSuccessful(Object body);

    public abstract ErrorResponse onAsyncResponseUnsuccessful(int statusCode, ResponseBody errorBody);

    public abstract void onThreadedFailure(Call<?> call, Throwable t);

    public abstract void onThreadedResponseSuccessful(Object result);

    public abstract void onThreadedResponseUnsuccessful(ErrorResponse response);

    /**
     * Reuses Parent's dispatch; overriding the three main-thread steps bypasses Parent's child
     * list, and nothing is added to it here.
     */
    private final Parent<ResponseBody, Object> steps = new Parent<ResponseBody, Object>() {
        @Override
        public Object onAsyncResponseSuccessful(ResponseBody body) {
            return ThreadedRetrofitCallback.this.onAsyncResponseSuccessful(body);
        }

        @Override
        public ErrorResponse onAsyncResponseUnsuccessful(int statusCode, ResponseBody errorBody) {
            return ThreadedRetrofitCallback.this.onAsyncResponseUnsuccessful(statusCode, errorBody);
        }

        @Override
        public void onThreadedFailure(Call<ResponseBody> call, Throwable t) {
            ThreadedRetrofitCallback.this.onThreadedFailure(call, t);
        }

        @Override
        public void onThreadedResponseSuccessful(Object result) {
            ThreadedRetrofitCallback.this.onThreadedResponseSuccessful(result);
        }

        @Override
        public void onThreadedResponseUnsuccessful(ErrorResponse response) {
            ThreadedRetrofitCallback.this.onThreadedResponseUnsuccessful(response);
        }
    };

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Both Retrofit entry points go through steps, so the thread switch and exception handling
        // live in Parent.
        steps.onResponse(call, response);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        steps.onFailure(call, t);
    }

    /**
     * The same steps for one call that several waiting children share. Each child added before the
     * outcome is told it once, and then forgotten.
     */
    public abstract static class Parent<R, T> implements Callback<R> {
        /**
         * Guarded by this Parent's monitor, which add and takeChildren both take.
         */
        private final List<Child<T>> children = new ArrayList<>();

        public abstract T onAsyncResponseSuccessful(R body);

        public abstract ErrorResponse onAsyncResponseUnsuccessful(int statusCode, ResponseBody errorBody);

        public synchronized void add(Child<T> child) {
            children.add(child);
        }

        private synchronized List<Child<T>> takeChildren() {
            // Copying then clearing under the lock lets the loop run unlocked, so a child may call
            // add while being told without a ConcurrentModificationException; that child waits for
            // a later outcome.
            List<Child<T>> taken = new ArrayList<>(children);
            children.clear();
            return taken;
        }

        public void onThreadedFailure(Call<R> call, Throwable t) {
            // Children are taken when the posted task runs, so one added after the outcome but
            // before the main thread gets to it is still told.
            for (Child<T> child : takeChildren()) child.onThreadedFailure(call, t);
        }

        public void onThreadedResponseSuccessful(T result) {
            for (Child<T> child : takeChildren()) child.onThreadedResponseSuccessful(result);
        }

        public void onThreadedResponseUnsuccessful(ErrorResponse response) {
            for (Child<T> child : takeChildren()) child.onThreadedResponseUnsuccessful(response);
        }

        @Override
        public void onResponse(Call<R> call, Response<R> response) {
            // Only the first step and the posting are inside try; the main-thread steps run later
            // in the posted task, outside it.
            try {
                if (response.isSuccessful()) {
                    T result = onAsyncResponseSuccessful(response.body());
                    new Handler(Looper.getMainLooper()).post(() -> onThreadedResponseSuccessful(result));
                } else {
                    ErrorResponse error = onAsyncResponseUnsuccessful(response.code(), response.errorBody());
                    new Handler(Looper.getMainLooper()).post(() -> onThreadedResponseUnsuccessful(error));
                }
            } catch (RuntimeException e) {
                // Routes the exception through onFailure, so it reaches onThreadedFailure on the
                // main thread; Errors are not caught.
                onFailure(call, e);
            }
        }

        @Override
        public void onFailure(Call<R> call, Throwable t) {
            // Failures are posted to the main thread too, so every threaded step runs there.
            new Handler(Looper.getMainLooper()).post(() -> onThreadedFailure(call, t));
        }

        public abstract static class Child<T> {
            public abstract void onThreadedFailure(Call<?> call, Throwable t);

            public abstract void onThreadedResponseSuccessful(T result);

            public abstract void onThreadedResponseUnsuccessful(ErrorResponse response);
        }
    }
}
