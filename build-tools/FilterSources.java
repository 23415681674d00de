import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Run with `java FilterSources.java <source root> <left-out list> <out dir>` (JDK single-file launch).
 * Copies every file of the source root into the out dir except those named in the left-out list
 * (one path relative to the source root a line, then optional "# reason"; blank lines and lines
 * starting with # are ignored), so Kotlin and javac compile the same filtered tree.
 */
public class FilterSources {
    public static void main(String[] a) throws IOException {
        Path src = Paths.get(a[0]).toAbsolutePath(), out = Paths.get(a[2]).toAbsolutePath();
        Set<String> left = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(a[1]))) {
            String l = line.contains("#") ? line.substring(0, line.indexOf('#')).trim() : line.trim();
            if (!l.isEmpty()) left.add(l);
        }
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        Set<String> seen = new HashSet<>();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = src.relativize(p).toString().replace('\\', '/');
                if (left.contains(rel)) { seen.add(rel); continue; }
                Path t = out.resolve(rel);
                Files.createDirectories(t.getParent());
                Files.copy(p, t);
            }
        }
        left.removeAll(seen);
        if (!left.isEmpty()) throw new IllegalStateException("left-out list names missing files: " + left);
    }
}
