/*
 * Callback through which a server query hands back its typed result list.
 */
package com.minonix.iportal.util;

import java.util.List;

/**
 * Receives the list loaded from the server; the list is null when the query failed.
 */
public interface QueryNetListener<T> {

    void queryDone(List<T> list);
}
