/*
 * Reads the resource ids from R.java, collects every resource the res folder defines, and writes
 * public.xml so that each resource R.java knows is pinned to that id. It also writes ids.xml,
 * which declares the "@+id/" names that no values file declares. The R.java pass fills a map from
 * "type/name" to an eight-digit hex id, and the res pass fills sorted sets of "type/name" keys;
 * the two meet when public.xml is built. The output folder is created if needed and both files are
 * overwritten.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;

/**
 * Build step: writes public.xml (and ids.xml for the layouts' "@+id/" names) so that aapt gives
 * every resource under res/ the id that R.java holds.
 * Arguments: R.java, the res folder, the output values folder.
 */
public class PublicIds {
    public static void main(String[] args) throws IOException {
        Map<String, String> ids = new HashMap<>();
        // One pattern with two alternatives: a "class x {" line sets the type for the int fields
        // that follow it, so the order of fields in R.java decides which type each name gets.
        // Fields declared as int[] do not match, because "int" must be followed by a space.
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) ?= ?(0x[0-9a-fA-F]+|\\d+);")
                .matcher(Files.readString(Path.of(args[0])));
        String type = null;
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String v = m.group(3);
            // Decimal and hex values end up in the same form: "16" and "0x10" both become
            // "0x00000010".
            long n = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
            ids.put(type + "/" + m.group(2), String.format("0x%08x", n));
        }
        Set<String> defined = new TreeSet<>();
        Set<String> layoutIds = new TreeSet<>();
        Set<String> valueIds = new TreeSet<>();
        Pattern item = Pattern.compile("<(string|color|style|dimen|string-array|integer-array|array|bool|integer|item)\\b([^>]*)>");
        Pattern name = Pattern.compile("name=\"([^\"]+)\"");
        Pattern itemType = Pattern.compile("type=\"([^\"]+)\"");
        Pattern plusId = Pattern.compile("@\\+id/(\\w+)");
        try (Stream<Path> files = Files.walk(Path.of(args[1]))) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The resource type is the folder name up to its first dash, so "values-en" counts
                // as values and "drawable-hdpi" as drawable.
                String folder = p.getParent().getFileName().toString().split("-")[0];
                String file = p.getFileName().toString();
                if (folder.equals("values")) {
                    Matcher e = item.matcher(Files.readString(p, StandardCharsets.UTF_8));
                    while (e.find()) {
                        Matcher nm = name.matcher(e.group(2));
                        if (!nm.find()) continue;
                        String t = e.group(1);
                        // A typed item such as <item type="id" name="x"/> takes its type from the
                        // type attribute. The id ones are also kept, so that the layout ids they
                        // already declare are left out of ids.xml.
                        if (t.equals("item")) {
                            Matcher tm = itemType.matcher(e.group(2));
                            if (!tm.find()) continue; // an item inside a style or an array
                            t = tm.group(1);
                            if (t.equals("id")) valueIds.add(nm.group(1));
                        }
                        // string-array and integer-array both fall under R's array type.
                        if (t.endsWith("-array")) t = "array";
                        defined.add(t + "/" + nm.group(1));
                    }
                } else {
                    // A file resource is named by its file name up to the first dot, so
                    // "icon.9.png" in drawable-hdpi gives "drawable/icon".
                    defined.add(folder + "/" + file.substring(0, file.indexOf('.')));
                    if (file.endsWith(".xml")) {
                        Matcher e = plusId.matcher(Files.readString(p, StandardCharsets.UTF_8));
                        while (e.find()) layoutIds.add(e.group(1));
                    }
                }
            }
        }
        // A "@+id/" name that a values file already declares is dropped here, so each id is
        // declared once.
        layoutIds.removeAll(valueIds);
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : layoutIds) {
            idsXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            defined.add("id/" + id);
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String d : defined) {
            String t = d.substring(0, d.indexOf('/'));
            String n = d.substring(t.length() + 1);
            // R.java turns the dots of a name into underscores (the style "Theme.Main" is the
            // field Theme_Main), so the lookup does the same while public.xml keeps the dotted
            // name; names that R.java lacks are left out.
            String id = ids.get(t + "/" + n.replace('.', '_'));
            if (id != null) {
                pub.append("  <public type=\"").append(t).append("\" name=\"").append(n)
                        .append("\" id=\"").append(id).append("\"/>\n");
            }
        }
        Path out = Path.of(args[2]);
        Files.createDirectories(out);
        Files.writeString(out.resolve("ids.xml"), idsXml.append("</resources>\n"));
        Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n"));
    }
}
