// Stand-in for the PLM server's matrix.db.Context: only the members these programs call. It holds
// the stand-in's database, read from a text file: one object a line, "bus" (a business object) or
// "rel" (a connection) followed by select=value pairs; a select given several times holds a list,
// in the order given. "#" starts a comment.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.StringList;

/** A session on the database. */
public class Context
{
    private final Map<String, List<Map<String, StringList>>> objects = new HashMap<String, List<Map<String, StringList>>>();
    private boolean transactionActive = false;

    public Context(String databaseFile) throws IOException
    {
        objects.put("bus", new ArrayList<Map<String, StringList>>());
        objects.put("rel", new ArrayList<Map<String, StringList>>());
        for (String line : Files.readAllLines(Paths.get(databaseFile)))
        {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty())
                continue;
            List<Map<String, StringList>> kind = objects.get(words[0]);
            if (null == kind)
                throw new IOException("not a bus or rel line: " + line);
            Map<String, StringList> object = new HashMap<String, StringList>();
            for (int i = 1; i < words.length; i++)
            {
                int equals = words[i].indexOf('=');
                if (equals < 0)
                    throw new IOException("not a select=value pair: " + words[i]);
                object.computeIfAbsent(words[i].substring(0, equals), s -> new StringList()).add(words[i].substring(equals + 1));
            }
            kind.add(object);
        }
    }

    public boolean isTransactionActive()
    {
        return transactionActive;
    }

    public void start(boolean update)
    {
        transactionActive = true;
    }

    /**
     * The objects of one kind ("bus" or "rel") of the given type ("*" for any) that the where
     * expression (physicalid=="ID" terms joined by " OR ", or null for all) names, each with the
     * asked selects only.
     */
    List<Map<String, StringList>> select(String kind, String type, String where, StringList selects)
    {
        Set<String> ids = null;
        if (null != where)
        {
            ids = new HashSet<String>();
            for (String term : where.split(" OR "))
            {
                if (!term.startsWith("physicalid=="))
                    throw new IllegalArgumentException("unsupported where expression: " + term);
                ids.add(term.substring("physicalid==".length()).trim().replace("\"", ""));
            }
        }
        List<Map<String, StringList>> found = new ArrayList<Map<String, StringList>>();
        for (Map<String, StringList> object : objects.get(kind))
        {
            if ((!"*".equals(type) && !first(object, "type").equals(type)) || (null != ids && !ids.contains(first(object, "physicalid"))))
                continue;
            Map<String, StringList> answer = new HashMap<String, StringList>();
            for (String select : selects)
                if (object.containsKey(select))
                    answer.put(select, object.get(select));
            found.add(answer);
        }
        return found;
    }

    private static String first(Map<String, StringList> object, String select)
    {
        StringList values = object.get(select);
        return null == values ? "" : values.get(0);
    }
}
