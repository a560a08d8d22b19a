// Stand-in for the PLM server's matrix.db.RelationshipQueryIterator: only the members these programs call.
package matrix.db;

import java.util.Iterator;
import java.util.List;

/** The results of a RelationshipQuery. */
public class RelationshipQueryIterator
{
    private final List<RelationshipWithSelect> results;

    RelationshipQueryIterator(List<RelationshipWithSelect> results)
    {
        this.results = results;
    }

    public Iterator<RelationshipWithSelect> iterator()
    {
        return results.iterator();
    }

    public void close()
    {
    }
}
