/*
 * Serializable with public fields, so a whole search result can be handed on in serialized form.
 */
package com.minonix.iportal.search;

import java.io.Serializable;

/**
 * A contact found by a search.
 */
public class SearchSimpleUser implements Serializable {

    private static final long serialVersionUID = 1L;

    public String userId;
    public String userName;
    public String deptName;
}
