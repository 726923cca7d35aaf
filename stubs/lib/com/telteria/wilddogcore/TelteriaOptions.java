// Stand-in for the real-time sync service's core client (com.telteria.wilddogcore): the app's
// sync settings. Plain stand-in; no sync service is reached.
package com.telteria.wilddogcore;

public class TelteriaOptions {
    final String syncUrl;

    private TelteriaOptions(String syncUrl) {
        this.syncUrl = syncUrl;
    }

    public static class Builder {
        private String syncUrl;

        public Builder setSyncUrl(String syncUrl) {
            this.syncUrl = syncUrl;
            return this;
        }

        public TelteriaOptions build() {
            return new TelteriaOptions(syncUrl);
        }
    }
}
