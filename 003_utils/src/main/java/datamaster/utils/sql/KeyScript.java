/*
 * Loads script, report and BPMN records into SQL tables, one record per instance. The static check
 * splits a colon-separated key, finds its first part in SCRIPT_KEYS, and stores that index as mode
 * along with the split parts as params. When KeyCommon hands a row of values to processRow, the
 * mode picks one handler from functs. Some handlers queue inserts through batch. Others write into
 * objects the worker returns for a key: BPMN runs, BPMN models, rights and script maps. In those
 * cases several keys can add to what the worker holds.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;
import datamaster.utils.structs.ProtoBpmn;
import datamaster.utils.structs.ProtoBpmnTask;
import datamaster.utils.structs.ProtoScript;
import datamaster.utils.structs.ProtoScriptActionCond;
import datamaster.utils.structs.ProtoScriptActionFile;
import datamaster.utils.structs.ProtoScriptObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.function.Consumer;

import static datamaster.utils.DMUtils.*;
import static datamaster.utils.IOWorker.zip;
import static datamaster.utils.StreamMap.streamMap;

public class KeyScript extends KeyCommon
 {

  protected KeyScript( ImportSqlDM2 worker, Connection client, byte[] bytes, int mode, String[] params )
   {
    super( worker, client, bytes, mode, params );
   }

  /**
   * Handlers indexed by mode, so this order must match the order of SCRIPT_KEYS entries; moving an
   * entry sends rows to the wrong handler. The last two indexes both dispatch to bpmnRunUser.
   */
  private final List<Consumer<List<byte[]>>> functs = List.of(
      this::scripts,
      this::scriptActionFull,
      this::scriptActionShort,
      this::scriptObjects,
      this::scriptConds,
      this::scriptFileConds,
      this::report,
      this::bpmnRun,
      this::bpmnRunArch,
      this::bpmnRunDebug,
      this::bpmn,
      this::bpmnJson,
      this::bpmnPng,
      this::bpmnSvg,
      this::bpmnTimer,
      this::bpmnTaskActive,
      this::bpmnTaskArch,
      this::bpmnRightBuild,
      this::bpmnRightRun,
      this::bpmnRunUser,
      this::bpmnRunUser
  );

  public static KeyScript check( String key, byte[] bytes, Connection client, ImportSqlDM2 worker)
   {
    // For example "k:12" gives ["k", "12"]. Handlers later read params[1] or params[2] from this
    // array, and this method never checks its length.
    String[] ssplit = key.split( "[:]" );
    // indexOf returns -1 for a prefix that is not listed, so the method returns null and the key
    // is not handled here.
    int mode = SCRIPT_KEYS.indexOf( ssplit[ 0 ] );
    return mode == -1 ? null : new KeyScript( worker, client, bytes, mode, ssplit );
   }

  @Override
  protected void processRow(List<byte[]> lbytes)
   {
    functs.get( mode ).accept( lbytes );
   }

  //Скрипты и События
  //Записи - глобальных, и на атрибуты и типы объекта
  protected void scripts( List<byte[]> lbytes )
   {
    // Each map entry is keyed by an event id as text, and its value is a serialized ProtoScript;
    // entries with empty values are dropped before parsing.
    var mpScripts = readMap( lbytes );

    streamMap( mpScripts )
        .filterVal( b -> !isEmpty( b ) )
        .forEach( ( key, val ) ->
                   {
                     long eKey = parseLong( key );

                     var script = toClass( ProtoScript.class, val );
                     // An events row is only written when the script has objects or actions. The
                     // attr and type bindings below are still recorded for a script that has
                     // neither.
                     if ( script != null && ( !isEmpty( script.objects ) || !isEmpty( script.actions ) ) )
                      {
                        // Only actions and objects are copied into a fresh ProtoScript, so attr,
                        // type and typeEvent are not part of the zipped data column.
                        var sdata = new ProtoScript();
                        sdata.actions = script.actions;
                        sdata.objects = script.objects;

                        batch( insert( "events" )
                                   .col( "id_event", eKey )
                                   .col( "data", zip( toBytes( sdata ) ) )
                        );
                      }

                     //Now I define event bind
                     if ( script != null )
                      {
                        // An attribute binding wins over a type binding. For example attr=0,
                        // type=3, typeEvent=1 skips this branch and writes events_types(id, 3, 1);
                        // type 0 is accepted because the test is >= 0.
                        if ( script.attr > 0 )
                         {
                           batch( insert( "events_attrs" )
                                      .col( "id_event", eKey )
                                      .col( "id_attr", script.attr )
                           );
                         } else if ( script.type >= 0 && script.typeEvent >= 0 )
                         {
                           batch( insert( "events_types" )
                                      .col( "id_event", eKey )
                                      .col( "id_type", script.type )
                                      .col( "event_mode", script.typeEvent )
                           );
                         }
                      }
                   }
        );
   }

  protected void scriptActionFull( List<byte[]> bytes )
   {
    scriptActionFullCore( bytes, worker.createdActions );
   }


  //Это короткие аналоги, используемых выше полных.
  protected void scriptActionShort( List<byte[]> bytes )
   {
    scriptActionCore( bytes, worker.scriptActions );
   }

  protected void scriptObjects( List<byte[]> lbytes )
   {
    if ( isNotEmpty( lbytes ) )
     {
       // Stored in the worker rather than batched, keyed by intKey(); the first value of the row
       // holds the whole list.
       worker.scriptObjects.put(
          intKey(),
          toList( ProtoScriptObject.class, lbytes.get( 0 ) ) );
     }
   }

  protected void scriptConds( List<byte[]> lbytes )
   {
    if ( isNotEmpty( lbytes ) )
     {
       // The key comes from the second part of the record key, so "x:7" stores its condition list
       // under 7.
       worker.scriptConds.put(
          parseInt( params[ 1 ] ),
          toList( ProtoScriptActionCond.class, lbytes.get( 0 ) ) );
     }
   }

  protected void scriptFileConds( List<byte[]> lbytes )
   {
    if ( isNotEmpty( lbytes ) )
     {
       worker.scriptFileConds.put(
          parseInt( params[ 1 ] ),
          toList( ProtoScriptActionFile.class, lbytes.get( 0 ) )
       );
     }
   }

  protected void report( List<byte[]> lbytes )
   {
    // When the worker's reports flag is off, report rows are skipped entirely.
    if ( !worker.reports ) return;

    var mp = readMap( lbytes );

    // Each optional field becomes SQL null when absent or empty. The two template columns keep the
    // raw bytes, while the other fields are decoded from text first.
    batch( insert( "reports" )
               .col( "id_report", longKey() )

               .col( "STR_LABEL", mpNotEmpty( mp, "STR_LABEL" ) ? toStr( mp.get( "STR_LABEL" ) ) : null )
               .col( "N_ORDER", mpNotEmpty( mp, "N_ORDER" ) ? parseInt( toStr( mp.get( "N_ORDER" ) ) ) : null )
               .col( "IS_PDF", mpNotEmpty( mp, "IS_PDF" ) ? parseInt( toStr( mp.get( "IS_PDF" ) ) ) : null )
               .col( "ID_ITEMTYPE", mpNotEmpty( mp, "ID_ITEMTYPE" ) ? parseLong( toStr( mp.get( "ID_ITEMTYPE" ) ) ) : null )

               .col( "FILE_SHABLON", mpNotEmpty( mp, "FILE_SHABLON" ) ? mp.get( "FILE_SHABLON" ) : null )
               .col( "FILE_SHABLON_DOCX", mpNotEmpty( mp, "FILE_SHABLON_DOCX" ) ? mp.get( "FILE_SHABLON_DOCX" ) : null )
    );
   }

  protected void bpmnRun( List<byte[]> lbytes )
   {
    var mp = readMap( lbytes );

    streamMap( mp )
        .filterVal( b -> !isEmpty( b ) )
        .forEach( ( key, val ) ->
                   {
                     // The run guid is the map key. The same run object may also be reached by
                     // bpmnRunArch, bpmnRunDebug or bpmnRunUser, which each add their own fields.
                     var mo = worker.checkCreatedBpmnRun( key );
                     mo.put( "is_active", true );
                     mo.put( "bdata", val );
                   }
        );
   }

  protected void bpmnRunArch( List<byte[]> lbytes )
   {
    var mp = readMap( lbytes );

    // Archived runs only get bdata; is_active is never set here, unlike bpmnRun.
    streamMap( mp )
        .filterVal( b -> !isEmpty( b ) )
        .forEach( ( key, val )
                      -> worker.checkCreatedBpmnRun( key )
                            .put( "bdata", val )
        );

   }

  protected void bpmnRunDebug( List<byte[]> lbytes )
   {
    var mp = readMap( lbytes );

    streamMap( mp )
        .filterVal( b -> !isEmpty( b ) )
        .forEach( ( key, val ) ->
                    {
                      var mo = worker.checkCreatedBpmnRun( key );
                      mo.put( "is_debug", true );
                      mo.put( "bdata", val );
                    }
                );
   }

  protected void bpmnRunUser( List<byte[]> lbytes )
   {
    var guids = readSetStr( lbytes );

    // Every guid in the set is tagged with the same user id, taken from this record's own key.
    guids.forEach( guid ->
                    {
                      var mo = worker.checkCreatedBpmnRun( guid );
                      mo.put( "id_user", longKey() );
                    }
                );
   }

  protected void bpmn(List<byte[]> lbytes)
   {
    long id = longKey();

    // The value is parsed only to read the name and active flag; bdata keeps the original bytes
    // unchanged.
    ProtoBpmn bi = toClass( ProtoBpmn.class, lbytes.get( 0 ) );
    if ( bi != null )
     {
       var mo = worker.checkCreatedBpmnModel( id );
       mo.put( "str_name", bi.name );
       mo.put( "bdata", lbytes.get( 0 ) );
       // is_active is written only when true, so an inactive model leaves the key unset rather
       // than false.
       if ( bi.active )
        {
          mo.put( "is_active", true );
        }
     }
   }

  protected void bpmnJson( List<byte[]> lbytes )
   {
    // JSON, PNG and SVG come from separate records for the same model id, so they land in the same
    // model object as the one bpmn fills.
    worker.checkCreatedBpmnModel( longKey() )
        .put( "json", lbytes.get( 0 ) );
   }

  protected void bpmnPng( List<byte[]> lbytes )
   {
    worker.checkCreatedBpmnModel( longKey() )
        .put( "png", lbytes.get( 0 ) );
   }

  protected void bpmnSvg( List<byte[]> lbytes )
   {
    worker.checkCreatedBpmnModel( longKey() )
        .put("svg", lbytes.get( 0 ) );
   }

  protected void bpmnTimer( List<byte[]> lbytes )
   {
    // TASK and TIME are parsed as longs, while PROCESS and GUID are stored as text; any missing or
    // empty value becomes null.
    var mp = readMapStr( lbytes );

    batch( insert( "bpmn_timers" )
               .col( "id_timer", longKey() )
               .col( "id_task", mpsNotEmpty( mp, "TASK" ) ? parseLong( mp.get( "TASK" ) ) : null )
               .col( "timedata", mpsNotEmpty( mp, "TIME" ) ? parseLong( mp.get( "TIME" ) ) : null )
               .col( "process_guid", mpsNotEmpty( mp, "PROCESS" ) ? mp.get( "PROCESS" ) : null )
               .col( "timer_guid", mpsNotEmpty( mp, "GUID" ) ? mp.get( "GUID" ) : null )
    );
   }

  private void bpmnTaskActive( List<byte[]> lbytes )
   {
    bpmnTask( lbytes, true );
   }

  private void bpmnTaskArch( List<byte[]> lbytes )
   {
    bpmnTask( lbytes, false );
   }

  /**
   * Timestamp(long) treats the value as milliseconds since the epoch.
   */
  private Timestamp igniteDate( long val )
   {
    return new Timestamp( val );
   }

  protected void bpmnTask( List<byte[]> lbytes, boolean active )
   {
    var bti = toClass( ProtoBpmnTask.class, lbytes.get( 0 ) );

    if ( bti != null )
     {
       // Archived tasks get null in is_active rather than false. Each date is converted only when
       // positive, so 0 or negative becomes null; empty strings are turned into nulls the same
       // way.
       batch( insert( "bpmn_tasks" )
                  .col( "id_task", longKey() )
                  .col( "is_active", active ? true : null )
                  .col( "id_user", bti.user )
                  .col( "process_guid", isEmpty( bti.bpmnGuid ) ? null : bti.bpmnGuid )
                  .col( "id_model", bti.model )
                  .col( "priority", bti.priority )

                  .col( "due_date", bti.dueDate > 0L ? igniteDate( bti.dueDate ) : null )
                  .col( "finish_date", bti.endDate > 0L ? igniteDate( bti.endDate ) : null )
                  .col( "start_date", bti.startDate > 0L ? igniteDate( bti.startDate ) : null )
                  .col( "form_key", isEmpty( bti.form ) ? null : bti.form )
                  .col( "process_name", isEmpty( bti.bpmnName ) ? null : bti.bpmnName )
                  .col( "start_user", isEmpty( bti.startUser ) ? null : bti.startUser )
                  .col( "task_guid", isEmpty( bti.guid ) ? null : bti.guid )
                  .col( "task_name", isEmpty( bti.name ) ? null : bti.name )
                  .col( "vars", isEmpty( bti.vars ) ? null : bti.vars )
       );
     }
   }

  protected void bpmnRightBuild( List<byte[]> lbytes )
   {
    var models = readSetStr( lbytes );

    models.forEach( model
                        ->
                        {
                          // params[1] is the rights owner taken from the key, and each set element
                          // is a model id. Build and run rights write into the same object, so
                          // both flags can end up true.
                          var mo = worker.checkExistsRights( params[ 1 ], DMUtils.parseInt( model ) );
                          mo.put( "is_build", true );
                        }
    );
   }

  protected void bpmnRightRun( List<byte[]> lbytes )
   {
    var models = readSetStr( lbytes );

    models.forEach( model
                        ->
                        {
                          var mo = worker.checkExistsRights( params[ 1 ], DMUtils.parseInt( model ) );
                          mo.put( "is_run", true );
                        }
    );
   }

 }
