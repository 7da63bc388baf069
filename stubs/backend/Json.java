package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (see BackendServer): a small JSON reader and writer.
 * Objects read as LinkedHashMap, arrays as ArrayList, integers as Long, other numbers as Double,
 * JSON null as Java null. Anything else written goes out as a string (UUIDs, for instance).
 */
final class Json
{
    private final String text;
    private int pos;

    private Json(String text)
    {
        this.text = text;
    }

    /**
     * Parses one JSON value; trailing text other than white space is an error.
     */
    static Object parse(String text)
    {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        if (json.pos != text.length())
            throw json.error("trailing text");
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text)
    {
        Object value = parse(text);
        if (!(value instanceof Map))
            throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) value;
    }

    static String write(Object value)
    {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out)
    {
        if (value == null)
            out.append("null");
        else if (value instanceof Boolean || value instanceof Long || value instanceof Integer)
            out.append(value);
        else if (value instanceof Number)
        {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                out.append((long) d);
            else
                out.append(d);
        }
        else if (value instanceof Map)
        {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                if (!first)
                    out.append(',');
                first = false;
                string(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        }
        else if (value instanceof Iterable)
        {
            out.append('[');
            Iterator<?> it = ((Iterable<?>) value).iterator();
            while (it.hasNext())
            {
                write(it.next(), out);
                if (it.hasNext())
                    out.append(',');
            }
            out.append(']');
        }
        else
            string(value.toString(), out);
    }

    private static void string(String s, StringBuilder out)
    {
        out.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20)
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
            }
        }
        out.append('"');
    }

    private Object value()
    {
        space();
        if (pos >= text.length())
            throw error("value expected");
        char c = text.charAt(pos);
        if (c == '{')
            return object();
        if (c == '[')
            return array();
        if (c == '"')
            return string();
        if (text.startsWith("true", pos))
        {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos))
        {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos))
        {
            pos += 4;
            return null;
        }
        return number();
    }

    private Map<String, Object> object()
    {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        space();
        if (peek() == '}')
        {
            pos++;
            return map;
        }
        while (true)
        {
            space();
            if (peek() != '"')
                throw error("name expected");
            String name = string();
            space();
            expect(':');
            map.put(name, value());
            space();
            if (peek() == ',')
                pos++;
            else
            {
                expect('}');
                return map;
            }
        }
    }

    private List<Object> array()
    {
        List<Object> list = new ArrayList<>();
        pos++;
        space();
        if (peek() == ']')
        {
            pos++;
            return list;
        }
        while (true)
        {
            list.add(value());
            space();
            if (peek() == ',')
                pos++;
            else
            {
                expect(']');
                return list;
            }
        }
    }

    private String string()
    {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true)
        {
            if (pos >= text.length())
                throw error("unterminated string");
            char c = text.charAt(pos++);
            if (c == '"')
                return sb.toString();
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            if (pos >= text.length())
                throw error("unterminated string");
            char e = text.charAt(pos++);
            switch (e)
            {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length())
                        throw error("bad escape");
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Any escape letter not handled above is kept as the bare letter, so "\x" reads as
                // "x", whereas JSON accepts only its fixed set of escapes; the escapes for quote,
                // backslash and slash land here and give the right character.
                default: sb.append(e);
            }
        }
    }

    private Object number()
    {
        int start = pos;
        // The scan takes any run of signs, digits, dots and exponent letters, so "+1" and "007"
        // read as Long 1 and 7, which standard JSON rejects; a run such as "1-2" fails
        // Long.valueOf and is reported as "bad number".
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        String s = text.substring(start, pos);
        if (s.isEmpty())
            throw error("unexpected character");
        try
        {
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
                return Long.valueOf(s);
            return Double.valueOf(s);
        }
        catch (NumberFormatException ex)
        {
            throw error("bad number");
        }
    }

    private void space()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private char peek()
    {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c)
    {
        if (peek() != c)
            throw error("'" + c + "' expected");
        pos++;
    }

    private IllegalArgumentException error(String message)
    {
        return new IllegalArgumentException("JSON: " + message + " at " + pos);
    }
}
