import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders, so the chooser can browse, and files whose extension
 * after the last dot is one of those added. Extensions compare exactly as given, so a caller that
 * wants both cases adds both.
 */
class ExampleFileFilter extends FileFilter {
    private final List<String> extensions = new ArrayList<String>();
    private String description = "";

    void addExtension(String extension) {
        extensions.add(extension);
    }

    void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1));
    }

    @Override
    public String getDescription() {
        return description;
    }
}
