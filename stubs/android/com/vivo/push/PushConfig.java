// Stand-in for the vivo push SDK (no registry serves it): the init options the app builds.
package com.vivo.push;

public final class PushConfig {
    private PushConfig() {}

    public static final class Builder {
        public Builder agreePrivacyStatement(boolean agree) {
            return this;
        }

        public PushConfig build() {
            return new PushConfig();
        }
    }
}
