/*
 * Checks EntityExtractor's URL entities and their start and end offsets.
 */
package com.twitter;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class EntityExtractorTest {

    @Test
    public void extractsUrlsWithTheirOffsets() {
        String text = "See https://t.co/abc123?x=1 and chess.org, not _x.com";
        assertEquals(Arrays.asList(
                new EntityExtractor.Entity(4, 23, "https://t.co/abc123", EntityExtractor.Entity.EntityType.URL),
                new EntityExtractor.Entity(32, 41, "chess.org", EntityExtractor.Entity.EntityType.URL)),
                new EntityExtractor().extractEntities(text));
    }
}
