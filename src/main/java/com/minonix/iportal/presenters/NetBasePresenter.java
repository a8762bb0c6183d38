/*
 * Base class that holds a presenter's view and context only through weak references, so a
 * presenter that outlives its screen does not keep it in memory. Subclasses reach them through
 * getView and getContext, which return null once detachView has run or the referent has been
 * collected, so callers must check for null after any asynchronous work.
 */
package com.minonix.iportal.presenters;

import android.content.Context;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Presenter基类：弱引用持有界面和上下文，界面销毁时detachView。
 */
public abstract class NetBasePresenter<V> {

    protected Reference<Context> mContext;
    protected Reference<V> mViewRef;

    public NetBasePresenter() {
    }

    /**
     * The activity attaches itself on create and on every resume, so repeated calls just replace
     * the references.
     */
    @SuppressWarnings("unchecked")
    public void attachView(Object view, Context context) {
        // Because generics are erased, the cast is not checked here; a view of the wrong type
        // fails only where a subclass uses it as V.
        mViewRef = new WeakReference<V>((V) view);
        mContext = new WeakReference<Context>(context);
    }

    public void detachView() {
        if (mViewRef != null) {
            mViewRef.clear();
            mViewRef = null;
        }
        if (mContext != null) {
            mContext.clear();
            mContext = null;
        }
    }

    public V getView() {
        return mViewRef == null ? null : mViewRef.get();
    }

    public Context getContext() {
        return mContext == null ? null : mContext.get();
    }
}
