/*
 * Reads every layout XML in the resource directory's layout folder and writes one Java binding
 * class per layout into the app package's databinding folder under the output directory. For each
 * file, collect walks the element tree and fills an insertion-ordered map from field name to type,
 * id, and included layout. main then walks that map four times, emitting field declarations,
 * constructor parameters, assignments and bind lookups in the same order. camel and pascal derive
 * field and class names, and viewClass turns a tag into a fully qualified view type.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step: writes the view binding classes that the Android build would generate, one per layout in RES/layout.
 * Usage: java tools/ViewBindingGen.java RES_DIR OUT_DIR APP_PACKAGE
 */
public class ViewBindingGen {
    /**
     * getAttributeNS only matches this URI because the factory below is made namespace-aware.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        File layouts = new File(args[0], "layout");
        String pkg = args[2];
        // Example: with package com.example, sources go to OUT_DIR/com/example/databinding.
        File out = new File(args[1], (pkg + ".databinding").replace('.', '/'));
        out.mkdirs();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        for (File xml : layouts.listFiles((dir, name) -> name.endsWith(".xml"))) {
            // Example: activity_main.xml gives layout activity_main and class ActivityMainBinding.
            String layout = xml.getName().replace(".xml", "");
            String cls = pascal(layout) + "Binding";
            Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
            // Insertion order matters: the constructor parameters and the arguments assembled in
            // bind must line up position by position.
            Map<String, String[]> fields = new LinkedHashMap<>(); // name -> {type, id, include binding or null}
            collect(root, fields);
            String rootType = viewClass(root.getTagName());
            StringBuilder s = new StringBuilder();
            s.append("package ").append(pkg).append(".databinding;\n\n")
             .append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n")
             .append("import ").append(pkg).append(".R;\n\n")
             .append("public final class ").append(cls).append(" implements androidx.viewbinding.ViewBinding {\n")
             .append("  private final ").append(rootType).append(" rootView;\n");
            fields.forEach((name, f) -> s.append("  public final ").append(f[0]).append(' ').append(name).append(";\n"));
            s.append("\n  private ").append(cls).append("(").append(rootType).append(" rootView");
            fields.forEach((name, f) -> s.append(", ").append(f[0]).append(' ').append(name));
            s.append(") {\n    this.rootView = rootView;\n");
            fields.forEach((name, f) -> s.append("    this.").append(name).append(" = ").append(name).append(";\n"));
            s.append("  }\n\n  @Override\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n")
             .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n")
             .append("    return inflate(inflater, null, false);\n  }\n\n")
             .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
             .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
             .append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n")
             .append("  public static ").append(cls).append(" bind(View rootView) {\n");
            // Starts with the cast root and gains one argument per field in map order; the closing
            // parenthesis is appended when the return statement is written.
            StringBuilder args2 = new StringBuilder("((" + rootType + ") rootView");
            fields.forEach((name, f) -> {
                s.append("    View ").append(name).append("View = rootView.findViewById(R.id.").append(f[1]).append(");\n")
                 .append("    if (").append(name).append("View == null) throw new NullPointerException(\"Missing required view with ID: ")
                 .append(f[1]).append("\");\n");
                // A plain view is cast to its type. An include is wrapped by the included layout's
                // generated bind instead, e.g. ToolbarBinding.bind(toolbarView).
                args2.append(", ").append(f[2] == null ? "(" + f[0] + ") " + name + "View" : f[0] + ".bind(" + name + "View)");
            });
            s.append("    return new ").append(cls).append(args2).append(");\n  }\n}\n");
            Files.writeString(new File(out, cls + ".java").toPath(), s.toString());
        }
    }

    static void collect(Element e, Map<String, String[]> fields) {
        // An element with no id, or an id not in @id/ or @+id/ form, adds no field, but its
        // children are still visited.
        String id = e.getAttributeNS(ANDROID, "id");
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            String name = id.substring(id.indexOf('/') + 1);
            String field = camel(name);
            // Traversal is depth-first in document order, so the first element mapping to a field
            // name wins and later ones with the same name are skipped.
            if (!fields.containsKey(field)) {
                if (e.getTagName().equals("include")) {
                    // The include's layout attribute has no android prefix, so it is read without
                    // a namespace.
                    String inc = e.getAttribute("layout").replace("@layout/", "");
                    fields.put(field, new String[] {pascal(inc) + "Binding", name, inc});
                } else {
                    fields.put(field, new String[] {viewClass(e.getTagName()), name, null});
                }
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) collect((Element) n, fields);
        }
    }

    static String viewClass(String tag) {
        // A dotted tag is already a fully qualified custom view and is kept as written.
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + tag;
        }
    }

    static String pascal(String name) {
        String c = camel(name);
        // charAt(0) throws if camel returns an empty string, e.g. for a name made only of
        // underscores.
        return Character.toUpperCase(c.charAt(0)) + c.substring(1);
    }

    static String camel(String name) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char ch : name.toCharArray()) {
            // Underscores are dropped, and the next character is uppercased only if something
            // precedes it: user_name gives userName, _count gives count.
            if (ch == '_') { up = b.length() > 0; continue; }
            b.append(up ? Character.toUpperCase(ch) : ch);
            up = false;
        }
        return b.toString();
    }
}
