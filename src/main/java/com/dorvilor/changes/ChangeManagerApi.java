/*
 * Interface implemented by ChangeManager; it declares no methods.
 */
package com.dorvilor.changes;

public interface ChangeManagerApi {
}
