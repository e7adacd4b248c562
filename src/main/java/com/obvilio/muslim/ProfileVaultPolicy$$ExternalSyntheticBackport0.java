/*
 * Declares an empty public final class with no fields or methods.
 */
package com.obvilio.muslim;

public final class ProfileVaultPolicy$$ExternalSyntheticBackport0 {}
