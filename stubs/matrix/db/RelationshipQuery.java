// Stand-in for the PLM server's matrix.db.RelationshipQuery: only the members these programs call.
// It finds the "rel" objects of the Context's database; there is one vault, which every pattern
// matches.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/** A query on connections by where expression. */
public class RelationshipQuery
{
    private String vaultPattern = "*";
    private String whereExpression = null;

    public void close(Context context)
    {
    }

    public void setVaultPattern(String vaultPattern)
    {
        this.vaultPattern = vaultPattern;
    }

    public void setWhereExpression(String whereExpression)
    {
        this.whereExpression = whereExpression;
    }

    /** The matching connections; all are held at once, whatever the page size. */
    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize)
    {
        List<RelationshipWithSelect> found = new ArrayList<RelationshipWithSelect>();
        for (Map<String, StringList> values : context.select("rel", "*", whereExpression, selects))
            found.add(new RelationshipWithSelect(values));
        return new RelationshipQueryIterator(found);
    }
}
