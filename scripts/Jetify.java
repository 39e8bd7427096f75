/*
 * Rewrites a jar so that class references to the listed android.support names use their
 * replacement names, and copies every other entry byte for byte. main reads each entry of args[0]
 * in full with readAll, passes entries ending in ".class" through an ASM ClassRemapper driven by
 * the prefix table, and writes each entry under the same name to args[1]. The table is checked in
 * insertion order, and the first prefix that matches wins.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step (run by prepare-android.sh): rewrites a library jar that was published against the
 * old android.support classes so that it uses their AndroidX names, as the Android build's
 * jetifier does. Usage: java -cp asm.jar:asm-commons.jar scripts/Jetify.java in.jar out.jar
 */
public class Jetify {
    /**
     * A LinkedHashMap keeps insertion order, and map depends on it:
     * "android/support/v4/view/ViewPager" must map to androidx/viewpager/widget/ViewPager, not to
     * androidx/core/view/ViewPager. That only happens because its entry is added before the
     * broader "android/support/v4/view/" prefix.
     */
    private static final Map<String, String> PACKAGES = new LinkedHashMap<>();

    static {
        PACKAGES.put("android/support/annotation/", "androidx/annotation/");
        PACKAGES.put("android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout");
        PACKAGES.put("android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout");
        PACKAGES.put("android/support/v4/content/", "androidx/core/content/");
        PACKAGES.put("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager");
        PACKAGES.put("android/support/v4/view/", "androidx/core/view/");
        PACKAGES.put("android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView");
        PACKAGES.put("android/support/v4/app/", "androidx/fragment/app/");
        PACKAGES.put("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView");
    }

    /**
     * args[0] is the input jar and args[1] the output jar. With fewer arguments the array access
     * throws before any file is opened.
     */
    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Names are internal slash-separated class names. Keys without a trailing slash
                // also match longer names, so "android/support/v7/widget/RecyclerView$Adapter"
                // becomes "androidx/recyclerview/widget/RecyclerView$Adapter".
                for (Map.Entry<String, String> e : PACKAGES.entrySet()) {
                    if (name.startsWith(e.getKey())) {
                        return e.getValue() + name.substring(e.getKey().length());
                    }
                }
                // Names with no matching prefix are kept as they are.
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            ZipEntry entry;
            // Only the entry name is copied to a new ZipEntry, so directories and resources keep
            // their paths.
            while ((entry = in.getNextEntry()) != null) {
                // readAll must run before the entry is written, because the class bytes are
                // rewritten as a whole.
                byte[] data = readAll(in);
                if (entry.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    // With flags 0 the writer computes neither stack sizes nor frames. It writes
                    // the ones it visits from the input, with their type names remapped.
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // On a ZipInputStream, read returns -1 at the end of the current entry, so this loop reads
        // exactly one entry and stops.
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
