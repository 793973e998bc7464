// Replacement for RxCache (not served by the registries). A providers interface's call loads through
// the given Observable and keeps the result on disk as JSON under the method and DynamicKey; a kept,
// unexpired result answers without loading, EvictDynamicKey(true) drops it first, and when the load
// fails and expired data is allowed the kept result answers. Streams (a ResponseBody) are passed on,
// not kept.
package io.rx_cache2.internal;

import io.reactivex.Observable;
import io.rx_cache2.DynamicKey;
import io.rx_cache2.EvictDynamicKey;
import io.rx_cache2.LifeCache;
import io.rx_cache2.Reply;
import io.victoralbertos.jolyglot.GsonSpeaker;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

public final class RxCache {
    private final boolean useExpiredData;
    private final File directory;
    private final GsonSpeaker speaker;

    private RxCache(boolean useExpiredData, File directory, GsonSpeaker speaker) {
        this.useExpiredData = useExpiredData;
        this.directory = directory;
        this.speaker = speaker;
    }

    @SuppressWarnings("unchecked")
    public <T> T using(Class<T> providers) {
        return (T) Proxy.newProxyInstance(providers.getClassLoader(), new Class<?>[]{providers},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    return provide(method, args);
                });
    }

    private Observable<Reply<Object>> provide(Method method, Object[] args) {
        @SuppressWarnings("unchecked")
        Observable<Object> loader = (Observable<Object>) args[0];
        String key = method.getName();
        boolean evict = false;
        for (Object arg : args) {
            if (arg instanceof DynamicKey) {
                key += "$" + ((DynamicKey) arg).getDynamicKey();
            } else if (arg instanceof EvictDynamicKey) {
                evict = ((EvictDynamicKey) arg).evict();
            }
        }
        File file = new File(directory, key);
        Type dataType = ((ParameterizedType) ((ParameterizedType) method.getGenericReturnType())
                .getActualTypeArguments()[0]).getActualTypeArguments()[0];
        LifeCache lifeCache = method.getAnnotation(LifeCache.class);
        long lifeMillis = lifeCache == null ? Long.MAX_VALUE : lifeCache.timeUnit().toMillis(lifeCache.duration());
        if (evict) {
            file.delete();
        } else if (file.isFile() && System.currentTimeMillis() - file.lastModified() < lifeMillis) {
            return Observable.fromCallable(() -> new Reply<>(speaker.fromJson(file, dataType)));
        }
        return loader.map(data -> {
            if (!(data instanceof Closeable)) {
                directory.mkdirs();
                speaker.toJson(data, file);
            }
            return new Reply<>(data);
        }).onErrorResumeNext((Throwable error) -> {
            if (useExpiredData && file.isFile()) {
                return Observable.just(new Reply<>(speaker.fromJson(file, dataType)));
            }
            return Observable.error(error);
        });
    }

    public static class Builder {
        private boolean useExpiredData;

        public Builder useExpiredDataIfLoaderNotAvailable(boolean useExpiredData) {
            this.useExpiredData = useExpiredData;
            return this;
        }

        public RxCache persistence(File directory, GsonSpeaker speaker) {
            return new RxCache(useExpiredData, directory, speaker);
        }
    }
}
