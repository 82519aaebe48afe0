// Stand-in for Firebase Dynamic Links' DynamicLink builders (not served here; the service is shut
// down, so nothing shortens links): buildShortDynamicLink answers the long link, the domain prefix
// with the link and the other parameters as query parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private final Uri.Builder uri = new Uri.Builder();

        Builder() {
        }

        public Builder setLink(Uri link) {
            uri.appendQueryParameter("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            Uri p = Uri.parse(prefix);
            uri.scheme(p.getScheme()).encodedAuthority(p.getEncodedAuthority()).encodedPath(p.getEncodedPath() + "/");
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            uri.appendQueryParameter("st", parameters.title)
                    .appendQueryParameter("sd", parameters.description)
                    .appendQueryParameter("si", String.valueOf(parameters.imageUrl));
            return this;
        }

        /**
         * The parameters are ignored here, and this stub's builder offers no setters; in Firebase
         * the source, medium and campaign values become utm_source, utm_medium and utm_campaign
         * parameters on the link.
         */
        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters parameters) {
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            uri.appendQueryParameter("apn", parameters.packageName);
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri link = uri.build();
            // The task is already complete when returned; in Firebase it completes only after the
            // shortening request to the server has answered.
            return Tasks.forResult(() -> link);
        }
    }

    public static final class SocialMetaTagParameters {
        final String title, description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title, description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }

    /** With no values set it adds nothing to the link. */
    public static final class GoogleAnalyticsParameters {
        public static final class Builder {
            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters();
            }
        }
    }

    public static final class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }
}
