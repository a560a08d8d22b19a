// Stand-in for the PLM server's matrix.util.StringList: only the members these programs call.
package matrix.util;

import java.util.ArrayList;

/** A list of strings. */
public class StringList extends ArrayList<String>
{
    public String elementAt(int index)
    {
        return get(index);
    }
}
