// Stand-in for the PLM server's "execute program": makes the Context on a database file, loads the
// program PROGRAM_mxJPO, calls its mxMain with the remaining arguments and exits with what it returns.
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram
{
    public static void main(String[] args) throws Throwable
    {
        if (args.length < 2)
        {
            System.err.println("usage: ExecuteProgram DATABASE-FILE PROGRAM [ARGS...]");
            System.exit(2);
        }
        Context context = new Context(args[0]);
        Object program = Class.forName(args[1] + "_mxJPO").getDeclaredConstructor().newInstance();
        try
        {
            Object status = program.getClass().getMethod("mxMain", Context.class, String[].class)
                    .invoke(program, context, Arrays.copyOfRange(args, 2, args.length));
            System.exit((Integer) status);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
