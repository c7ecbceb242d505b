/*
 * Checks that ExampleFileFilter, given both cases of one extension, accepts a folder and names
 * whose text after the last dot matches exactly, and refuses mixed case, other extensions and a
 * name with no dot.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ExampleFileFilterTest {
    @Test
    void acceptsFoldersAndTheAddedExtensionsAsGiven() {
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("zip");
        filter.addExtension("ZIP");
        filter.setDescription("ZIP archives");
        assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertTrue(filter.accept(new File("update.1.zip")));
        assertTrue(filter.accept(new File("UPDATE.ZIP")));
        assertFalse(filter.accept(new File("update.Zip")));
        // With no dot, lastIndexOf gives -1, so the name fails even though it equals an added
        // extension.
        assertFalse(filter.accept(new File("zip")));
        assertFalse(filter.accept(new File("preinstall.sh")));
        assertEquals("ZIP archives", filter.getDescription());
    }
}
