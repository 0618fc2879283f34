/*
 * Stand-in for the mobile ads SDK, which no package registry serves. A request carries nothing
 * and is never sent.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
