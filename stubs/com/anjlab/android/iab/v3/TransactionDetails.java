/*
 * Stand-in for the billing library's purchase record: billing is not rebuilt here, and
 * the app reads nothing from it.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
