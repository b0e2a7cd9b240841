// Stand-in for the host platform: the console host (main class) standing in for the web client.
// Usage: java kd.bos.host.ConsoleHost settings.properties < commands.txt
// Loads the settings into system properties, creates the database, runs the SQL files of setting
// kd.sql, then runs commands from standard input, one a line ('#' = comment):
//   open <formId>                 show                          close
//   click <key>                   item <key> [<tab or toolbar key>]        op <operateKey>
//   select <listKey> [<pk>...]    rowclick <listKey|entryKey> <pk|row>     link <listKey> <pk> <fieldKey>
//   set <field> <value>           tab <tabKey> <pageKey>        search <listKey|filterKey> <field>[,<field>] <text>
//   filter <listKey> <field> <cp> <value>   (filter <listKey> clear)   f7 <fieldKey>
//   return [<pk>...] | return value <text>  answer yes|no   sql <statement>
//   activate <formId|pageId>      (the user switches to an open form's tab: it becomes the top form)
// Every effect is printed as it happens, one line each, starting with its kind: "tip:", "error:",
// "success:", "message:", "confirm:", "form opened:" (placeholders: "(placeholder)"), "form not opened:",
// "form closed:", "form activated:", "download:", "visibility:", "tab:", "label:", "field:", "controls:",
// "list rows: <key> <shown> of <total>" (then one "  <key> row <i>: <pk> | <column>=<value> ..." line
// per row), "list style:", "selection:", "operation:", "sql:", "exception:" (a plug-in threw).
// Commands act on the top (last opened, still open) form; "show" prints it.
// Java API: new ConsoleHost().exec("open lic_validate") returns the lines that command printed.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;

public class ConsoleHost {
    private final PrintStream out;
    private final List<HostView> views = new ArrayList<>();
    private final List<String> captured = new ArrayList<>();
    private HostView confirmView;
    private ConfirmCallBackListener confirmListener;
    private int pageSeq;

    public ConsoleHost() { this(System.out); }

    public ConsoleHost(PrintStream out) {
        this.out = out;
        // The server's default locale is the platform language (setting kd.lang).
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag(System.getProperty("kd.lang", "zh_CN").trim().replace('_', '-')));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ConsoleHost <settings.properties>  (commands on standard input)");
            System.exit(2);
        }
        start(args[0]);
        ConsoleHost host = new ConsoleHost(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        host.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.exit(0);
    }

    /** Loads the settings file, creates the database and runs the SQL files of kd.sql. */
    public static void start(String settingsFile) throws IOException {
        loadSettings(settingsFile);
        prepareDatabase();
        runSqlFiles(System.getProperty("kd.sql"));
    }

    public static void loadSettings(String file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String name : p.stringPropertyNames()) System.setProperty(name, p.getProperty(name).trim());
    }

    /** First use of the database (its schema scripts run then). */
    public static void prepareDatabase() {
        DB.query(DBRoute.base, "select 1", rs -> rs.next());
    }

    /** Runs SQL files (comma list, paths relative to the working directory). */
    public static void runSqlFiles(String csv) throws IOException {
        if (csv == null || csv.trim().isEmpty()) return;
        for (String f : csv.split(",")) {
            if (f.trim().isEmpty()) continue;
            for (String sql : splitSql(new String(Files.readAllBytes(Path.of(f.trim())), StandardCharsets.UTF_8))) {
                DB.execute(DBRoute.base, sql);
            }
        }
    }

    /** Statements of a script: split on ';' at line end; '--' comment lines are dropped. */
    public static List<String> splitSql(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (t.startsWith("--") || (t.isEmpty() && cur.length() == 0)) continue;
            if (t.endsWith(";")) {
                cur.append(line, 0, line.lastIndexOf(';'));
                if (!cur.toString().trim().isEmpty()) out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(line).append('\n');
            }
        }
        if (!cur.toString().trim().isEmpty()) out.add(cur.toString().trim());
        return out;
    }

    /** Runs commands from a reader until its end. */
    public void run(Reader in) throws IOException {
        BufferedReader r = new BufferedReader(in);
        String line;
        while ((line = r.readLine()) != null) exec(line);
    }

    /** Runs one command line (or several, separated by newlines); returns the lines printed. */
    public List<String> exec(String commands) {
        List<String> printed = new ArrayList<>();
        for (String line : commands.split("\r?\n")) {
            captured.clear();
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                emit("exception: " + e);
            }
            printed.addAll(captured);
        }
        captured.clear();
        return printed;
    }

    void emit(String line) {
        out.println(line);
        captured.add(line);
    }

    private void command(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase();
        switch (cmd) {
            case "open": {
                arg(w, 1, "open <formId>");
                FormMeta meta = FormMeta.load(w[1]);
                FormShowParameter p;
                if (meta != null && meta.isList()) {
                    ListShowParameter lp = new ListShowParameter();
                    lp.setBillFormId(meta.entity);
                    p = lp;
                } else {
                    p = new FormShowParameter();
                }
                p.setFormId(w[1]);
                p.setCaption(meta == null ? null : meta.caption);
                showForm(p, null);
                break;
            }
            case "show":
                if (top() == null) emit("no form open");
                else for (String s : top().describe()) emit(s);
                break;
            case "close":
                needTop().close();
                break;
            case "click":
                arg(w, 1, "click <key>");
                needTop().click(w[1]);
                break;
            case "item":
                arg(w, 1, "item <key> [<tab or toolbar key>]");
                needTop().itemClick(w[1], w.length > 2 ? w[2] : null);
                break;
            case "op":
                arg(w, 1, "op <operateKey>");
                needTop().runOperation(w[1]);
                break;
            case "select":
                arg(w, 1, "select <listKey> [<pk>...]");
                needTop().select(w[1], Arrays.asList(w).subList(2, w.length));
                break;
            case "rowclick":
                arg(w, 2, "rowclick <listKey|entryKey> <pk|row>");
                needTop().rowClick(w[1], w[2]);
                break;
            case "link":
                arg(w, 3, "link <listKey> <pk> <fieldKey>");
                needTop().link(w[1], w[2]);
                break;
            case "set":
                arg(w, 1, "set <field> <value>");
                needTop().setFieldText(w[1], rest(line, 2));
                break;
            case "tab":
                arg(w, 2, "tab <tabKey> <pageKey>");
                needTop().tab(w[1], w[2]);
                break;
            case "search":
                arg(w, 2, "search <listKey|filterKey> <field>[,<field>] <text>");
                needTop().search(w[1], w[2], rest(line, 3));
                break;
            case "filter": {
                arg(w, 2, "filter <listKey> <field> <cp> <value>");
                if ("clear".equalsIgnoreCase(w[2])) {
                    needTop().filter(w[1], "clear", null, null);
                    break;
                }
                arg(w, 3, "filter <listKey> <field> <cp> <value>");
                String tail = rest(line, 3);
                String cp = null;
                for (String two : new String[] {"is not null", "not like", "not in", "is null"}) {
                    if (tail.toLowerCase().startsWith(two)) { cp = two; break; }
                }
                if (cp == null) cp = w[3];
                String valueText = tail.substring(cp.length()).trim();
                Object value = valueText.isEmpty() || "null".equals(valueText) ? null : valueText;
                if (value != null && (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in"))) {
                    value = new ArrayList<>(Arrays.asList(valueText.split("\\s*,\\s*")));
                }
                needTop().filter(w[1], w[2], cp, value);
                break;
            }
            case "f7":
                arg(w, 1, "f7 <fieldKey>");
                needTop().f7(w[1]);
                break;
            case "return": {
                HostView top = needTop();
                if (w.length > 1 && "value".equalsIgnoreCase(w[1])) top.returnDataToParent(rest(line, 2));
                else top.returnDataToParent(top.rowsOf(Arrays.asList(w).subList(1, w.length)));
                top.close();
                break;
            }
            case "answer": {
                arg(w, 1, "answer yes|no");
                HostView v = confirmView;
                ConfirmCallBackListener l = confirmListener;
                confirmView = null;
                confirmListener = null;
                if (v == null) {
                    emit("error: no confirmation is waiting");
                    break;
                }
                boolean yes = w[1].equalsIgnoreCase("yes") || w[1].equalsIgnoreCase("ok") || w[1].equalsIgnoreCase("y");
                v.answer(l, yes ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            }
            case "sql":
                sql(rest(line, 1));
                break;
            case "activate": {
                arg(w, 1, "activate <formId|pageId>");
                HostView v = findView(w[1]);
                if (v == null) v = view(w[1]);
                if (v == null) emit("error: no open form " + w[1]);
                else v.activate();
                break;
            }
            default:
                emit("error: unknown command '" + w[0] + "'");
        }
    }

    private static void arg(String[] w, int index, String usage) {
        if (w.length <= index) throw new IllegalArgumentException("usage: " + usage);
    }

    /** The text after the first n words of a line. */
    private static String rest(String line, int n) {
        String s = line.trim();
        for (int i = 0; i < n; i++) {
            int sp = s.indexOf(' ');
            if (sp < 0) return "";
            s = s.substring(sp).trim();
        }
        return s;
    }

    private void sql(String sql) {
        if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1);
        if (sql.toLowerCase().startsWith("select")) {
            List<String> rows = DB.query(DBRoute.base, sql, rs -> {
                List<String> lines = new ArrayList<>();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder("sql: ");
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        sb.append(i > 1 ? ", " : "").append(md.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                    }
                    lines.add(sb.toString());
                }
                return lines;
            });
            for (String r : rows) emit(r);
            emit("sql: " + rows.size() + " rows");
        } else {
            DB.execute(DBRoute.base, sql);
            emit("sql: done");
        }
    }

    // ---------------------------------------------------------------- views

    void showForm(FormShowParameter p, HostView parent) {
        if (p.getFormId() == null && p instanceof ListShowParameter) {
            String entity = ((ListShowParameter) p).getBillFormId();
            FormMeta m = FormMeta.load(entity);
            p.setFormId(m != null && m.isList() ? entity : "bos_list");
        }
        if (p.getPageId() == null) p.setPageId("page" + (++pageSeq));
        HostView view = new HostView(this, FormMeta.load(p.getFormId()), p, parent);
        view.open();
    }

    void push(HostView v) { views.add(v); }
    void remove(HostView v) { views.remove(v); }
    void moveToTop(HostView v) { if (views.remove(v)) views.add(v); }

    HostView findView(String pageId) {
        for (HostView v : views) if (pageId != null && pageId.equals(v.getPageId())) return v;
        return null;
    }

    void setPendingConfirm(HostView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    private HostView needTop() {
        HostView v = top();
        if (v == null) throw new IllegalStateException("no form open");
        return v;
    }

    // ---------------------------------------------------------------- Java API for tests

    /** The top (last opened, still open) form, or null. */
    public HostView top() { return views.isEmpty() ? null : views.get(views.size() - 1); }

    /** Open forms, oldest first. */
    public List<HostView> views() { return new ArrayList<>(views); }

    /** Topmost open form with this form id, or null. */
    public HostView view(String formId) {
        for (int i = views.size() - 1; i >= 0; i--) if (views.get(i).getFormId().equals(formId)) return views.get(i);
        return null;
    }

    /** Active page of a tab of the top form. */
    public String activeTab(String tabKey) { return ((Tab) needTop().need(tabKey)).getCurrentTab(); }

    /** Text of a label of the top form. */
    public String labelText(String key) { return ((Label) needTop().need(key)).getText(); }

    /** Value of a field of the top form (header field, or row 0 of an entry field). */
    public Object fieldValue(String key) { return needTop().getModel().getValue(key); }

    /** Whether a control of the top form is visible (not hidden by setVisible). */
    public boolean isVisible(String key) { return needTop().isVisible(key); }

    /** Rows a list of the top form shows: "id" (key typed as the entity's key) plus one value per column. */
    public List<Map<String, Object>> listRows(String listKey) {
        HostView v = needTop();
        BillList list = (BillList) v.need(listKey);
        List<Map<String, Object>> out = new ArrayList<>();
        DynamicObjectCollection rows = list.getRows();
        if (rows == null) return out;
        for (DynamicObject row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", v.rowKey(list, row));
            for (IListColumn c : list.getColumns()) m.put(c.getListFieldKey(), row.get(c.getListFieldKey()));
            out.add(m);
        }
        return out;
    }
}
