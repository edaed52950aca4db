/*
 * Receives the model a ResourceManager load parsed, before that load returns.
 */
package com.talreria.core.resources;

public interface XmlResourceLoadedCallback<T> {
    void xmlResourceLoaded(T resource);
}
