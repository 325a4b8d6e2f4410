/*
 * Builds and runs one parameterized SQL UPDATE. Callers add columns with col, build the condition
 * with where and then and, and finally call run or set. Every value is bound to a ? placeholder.
 * SET values are bound before WHERE values, in the same order the placeholders appear in the text.
 */
package datamaster.utils.sql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class UpdateJdbc extends JDBCCmd implements IUpdateCmd
 {
  private final StringJoiner sj;
  private final List<Object> oArray;
  private final List<Object> wArray;

  public UpdateJdbc( Connection client, String table, String where )
   {
    super( client, table, where );
    sj = new StringJoiner( "," );
    oArray = new ArrayList<>();
    wArray = new ArrayList<>();
   }

  public UpdateJdbc( Connection client, String table )
   {
    this( client, table, "" );
   }

  /**
   * Stays -1 until a run succeeds, then holds the number of rows the database reports as updated.
   */
  public int resCount = -1;

  @Override
  public boolean run()
   {
    String str = "UPDATE " + table + " SET " + sj.toString() + " WHERE " + where;

    try (var ps = client.prepareStatement( str ))
     {
       // SET values take the first placeholder indexes, and WHERE values follow. For example, two
       // cols and one where give indexes 1, 2 and 3.
       for (int i = 0; i < oArray.size(); i++) ps.setObject( i + 1, oArray.get( i ) );
       for (int i = 0; i < wArray.size(); i++) ps.setObject( oArray.size() + i + 1, wArray.get( i ) );

       resCount = ps.executeUpdate();
     }
    catch (Exception ex)
     {
       // Errors are printed rather than thrown, so callers must check the returned false.
       System.out.println( "UpdateCmdPG.run(" + table + "): " + ex );
       return false;
     }

    return true;
   }

  @Override
  public IUpdateCmd where(String scol, Object oval)
   {
    where = scol + " = ?";
    // Calling where again replaces the whole condition and its values. Any earlier and clauses are
    // dropped along with them.
    wArray.clear();
    wArray.add( oval );
    return this;
   }

  @Override
  public IUpdateCmd and(String scol, Object oval)
   {
    where = where + " AND " + scol + " = ?";
    wArray.add( oval );
    return this;
   }

  @Override
  public IUpdateCmd col(String scol, Object oval)
   {
    sj.add( scol + " = ?" );
    oArray.add( oval );
    return this;
   }

  @Override
  public boolean set(String scol, Object oval)
   {
    // Adds one more column and runs the update at once; call where first, or the UPDATE runs with
    // whatever condition is already set.
    col( scol, oval );
    return run();
   }

 }
