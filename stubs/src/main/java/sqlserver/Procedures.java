package sqlserver;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the SQL Server stand-in: the stored procedures of a 1C:Enterprise 7.7 base that the
 * library calls, each doing over the sample base's tables what its name and its caller imply, and
 * the T-SQL string functions that H2 lacks.
 */
final class Procedures {
    private final TSql tsql;

    Procedures(TSql tsql) {
        this.tsql = tsql;
    }

    /** Runs a procedure; returns the values of its parameters after the call (for OUTPUT ones). */
    Object[] call(String name, Object[] args, SqlServerStub.Tokens out) throws SQLException {
        String proc = name.toLowerCase();
        Matcher m;
        if (proc.equals("sp_executesql")) {
            Map<String, Object> params = new HashMap<>();
            if (args.length > 1 && args[1] != null) {
                List<List<TSql.Tok>> decl = TSql.split(TSql.lex(args[1].toString()));
                for (int i = 0; i < decl.size() && i + 2 < args.length; i++) {
                    params.put(TSql.trim(decl.get(i)).get(0).lower(), args[i + 2]);
                }
            }
            tsql.batch(args[0].toString(), params, out);
        } else if ((m = Pattern.compile("_1sp_sc(\\d+)_byid").matcher(proc)).matches()) {
            tsql.execute("select * from sc" + m.group(1) + " where id = ?", out, args[0]);
        } else if (proc.equals("_1sp__1sjourn_byiddoc")) {
            tsql.execute("select * from _1sjourn where iddoc = ?", out, args[0]);
        } else {
            throw new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
        }
        return args;
    }

    /** STUFF(s, start, length, insert). */
    public static String stuff(String s, int start, int length, String insert) {
        if (s == null || start < 1 || start > s.length()) return null;
        int end = Math.min(s.length(), start - 1 + length);
        return s.substring(0, start - 1) + (insert == null ? "" : insert) + s.substring(end);
    }

    /** PATINDEX('%pattern%', s): the 1-based position of the first match of a LIKE pattern, or 0. */
    public static int patindex(String pattern, String s) {
        if (pattern == null || s == null) return 0;
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%') {
                re.append(i == 0 ? "" : ".*");
            } else if (c == '_') {
                re.append('.');
            } else if (c == '[') {
                int j = pattern.indexOf(']', i);
                re.append('[').append(pattern.substring(i + 1, j).replace("\\", "\\\\")).append(']');
                i = j;
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Matcher m = Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s);
        return m.find() ? m.start() + 1 : 0;
    }
}
