/*
 * Selects which of KeyEntryComparator's two column comparators orders the entries.
 */
package com.tordafen.keystores.keystore.privatekey;

public enum SortedColumn {

    SUBJECT_SORTING,
    NOT_AFTER_SORTED

}
