// Stand-in for the PLM server's matrix.db.Query: only the members these programs call. It finds the
// "bus" objects of the Context's database; there is one vault, which every pattern matches.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/** A query on business objects by type and where expression. */
public class Query
{
    private String type = "*";
    private String vaultPattern = "*";
    private String whereExpression = null;

    public void open(Context context)
    {
    }

    public void close(Context context)
    {
    }

    public void setBusinessObjectType(String type)
    {
        this.type = type;
    }

    public void setVaultPattern(String vaultPattern)
    {
        this.vaultPattern = vaultPattern;
    }

    public void setWhereExpression(String whereExpression)
    {
        this.whereExpression = whereExpression;
    }

    /** The matching objects; all are held at once, whatever the page size. */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize)
    {
        List<BusinessObjectWithSelect> found = new ArrayList<BusinessObjectWithSelect>();
        for (Map<String, StringList> values : context.select("bus", type, whereExpression, selects))
            found.add(new BusinessObjectWithSelect(values));
        return new QueryIterator(found);
    }

    /** The same, in the form that takes two further options; the stand-in uses neither. */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize, Object option, boolean flag)
    {
        return getIterator(context, selects, pageSize);
    }
}
