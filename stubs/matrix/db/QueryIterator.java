// Stand-in for the PLM server's matrix.db.QueryIterator: only the members these programs call.
package matrix.db;

import java.util.Iterator;
import java.util.List;

/** The results of a Query. */
public class QueryIterator implements Iterator<BusinessObjectWithSelect>
{
    private final Iterator<BusinessObjectWithSelect> results;

    QueryIterator(List<BusinessObjectWithSelect> results)
    {
        this.results = results.iterator();
    }

    public boolean hasNext()
    {
        return results.hasNext();
    }

    public BusinessObjectWithSelect next()
    {
        return results.next();
    }

    public Iterator<BusinessObjectWithSelect> iterator()
    {
        return this;
    }

    public void close()
    {
    }
}
