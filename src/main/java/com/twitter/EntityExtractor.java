package com.twitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class EntityExtractor {
    /**
     * An object representing an entity extracted from a
     * string of text.
     */
    public static class Entity {
        protected String displayValue = null;
        protected String secondaryValue = null;

        /**
         * Enumeration listing the types of entities that can be extracted.
         */
        public enum EntityType {
            /** URL */
            URL,
            /** Hashtag */
            HASHTAG,
            /** Mention */
            MENTION,
            /** Cashtag */
            CASHTAG
        }

        /** The start offset of this entity, character based */
        protected int start;

        /** The end offset of this entity, character based */
        protected int end;

        /** The text that was extracted */
        protected final String text;

        /**
         * Secondary text, if any, to add additional data to this entity
         */
        protected final String extraText;

        /**
         * The type of entity
         */
        protected final EntityType type;

        /**
         * Initialize a new a entity object
         * @param start The start offset, character based.
         * @param end The end offset, character based.
         * @param text The text that was extracted.
         * @param extraText An optional additional text string
         * @param type The type of entity.
         */
        public Entity(int start, int end, String text, String extraText, EntityType type) {
            this.start = start;
            this.end = end;
            this.text = text;
            this.extraText = extraText;
            this.type = type;
        }

        /**
         * Initialize a new a entity object
         * @param start The start offset, character based.
         * @param end The end offset, character based.
         * @param text The text that was extracted.
         * @param type The type of entity.
         */
        public Entity(int start, int end, String text, EntityType type) {
            this(start, end, text, null, type);
        }

        /**
         * Equality uses only type, offsets and text. extraText, displayValue and secondaryValue
         * are ignored, so entities that differ only there compare equal. A null text throws here.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Entity)) {
                return false;
            }
            Entity t = (Entity)obj;
            return type.equals(t.type)
                    && start == t.start
                    && end == t.end
                    && text.equals(t.text);
        }

        @Override
        public int hashCode() {
            // Built from the same fields as equals, so equal entities always hash alike. The plain
            // sum lets entities with swapped start and end values collide.
            return type.hashCode() + text.hashCode() + start + end;
        }

        @Override
        public String toString() {
            return text + "(" + type + ") [" + start + "," + end + "]";
        }
    }

    /**
     * Defaults to true. It also selects which character the early check in extractEntities
     * requires.
     */
    protected boolean domainMode = true;

    /**
     * Extract entities from a string.
     * @param text String to extract entities from.
     * @return List of extracted entities.
     */
    public  List<Entity> extractEntities(String text) {
        // Only scan text that contains a '.' (or ':' when domainMode is off)
        if (text == null || text.length() == 0 ||
                text.indexOf(domainMode ? '.' : ':') == -1) {
            // This empty list is immutable. The scanning path returns a new ArrayList even when no
            // URL matches, so only those results accept additions.
            return Collections.emptyList();
        }
        else {
            List<Entity> entities = new ArrayList<>();
            Matcher matcher = TwitterPatterns.VALID_URL_PATTERN.matcher(text);
            while (matcher.find()) {
                // Without group 4, skip unless domainMode is on and group 2 is not rejected
                if (matcher.group(4) == null && (!domainMode ||
                        TwitterPatterns.INVALID_PREFIX_PATTERN.matcher(matcher.group(2)).matches())) {

                    continue;
                }
                String url = matcher.group(3);
                // Offsets refer to the full input string, not to url. end is exclusive, so end -
                // start equals the length of the extracted text.
                int start = matcher.start(3);
                int end = matcher.end(3);
                Matcher matcher2 = TwitterPatterns.URL_TRIM_PATTERN.matcher(url);
                if (matcher2.find()) {
                    // Narrow the URL to the first match of the trim pattern
                    url = matcher2.group();
                    // Only end is rederived and start is kept. For example, start 10 with a
                    // 15-character trimmed URL gives end 25.
                    end = start + url.length();
                }
                entities.add(new Entity(start, end, url,
                        Entity.EntityType.URL));
            }
            return entities;
        }

    }

}
