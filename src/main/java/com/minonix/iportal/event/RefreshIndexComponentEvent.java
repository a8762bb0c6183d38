/*
 * Empty class without fields or methods, so an instance holds nothing but its type.
 */
package com.minonix.iportal.event;

public class RefreshIndexComponentEvent {
}
