/*
 * Loads user, role, group, profile and saved-query records into SQL tables. Dispatch works the
 * same way as for script keys: check splits a colon-separated key, looks up its first part in
 * USER_KEYS, and keeps the index as mode and the parts as params. processRow then calls the
 * matching entry in functs. Unlike the script version, check rejects keys with no second part.
 * User fields go into an object the worker returns for the user id, and pwd adds to that same
 * object. Every other handler queues inserts through batch.
 */
package datamaster.utils.sql;

import datamaster.utils.DMUtils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import static datamaster.utils.DMUtils.*;
import static datamaster.utils.IOWorker.unzip;
import static datamaster.utils.StreamDM.streamDM;
import static datamaster.utils.StreamMap.streamMap;

public class KeyUser extends KeyCommon
 {

  protected KeyUser( ImportSqlDM2 worker, Connection client, byte[] bytes, int mode, String[] params )
   {
    super( worker, client, bytes, mode, params );
   }

  /**
   * Indexed by mode, so the order must match USER_KEYS.
   */
  private final List<Consumer<List<byte[]>>> functs = List.of(
      this::user,
      this::pwd,
      this::role,
      this::group,
      this::userGroup,
      this::userProfile,
      this::roleForm,
      this::userAttrs,
      this::userST,
      this::query
  );

  public static KeyUser check( String key, byte[] bytes, Connection client, ImportSqlDM2 worker )
   {
    String[] ssplit = key.split( "[:]" );
    // A key such as "k" with no colon returns null; params[1] is therefore always present for
    // handlers.
    if ( ssplit.length < 2 ) return null;

    int mode = USER_KEYS.indexOf( ssplit[ 0 ] );
    return mode == -1 ? null : new KeyUser( worker, client, bytes, mode, ssplit );
   }

  @Override
  protected void processRow( List<byte[]> lbytes )
   {
    functs.get( mode ).accept( lbytes );
   }

  protected void pwd( List<byte[]> lbytes )
   {
    worker.checkCreatedUser( longKey() )
        .put( "bin_password", lbytes.get( 0 ) );
   }

  protected void user( List<byte[]> lbytes )
   {
    var mp = readMapStr( lbytes );

    long luser = longKey();

    var mo = worker.checkCreatedUser( luser );

    // Each non-empty field is routed by its lowercased name, in this order: string, flag, SEX,
    // date, LAST_AUTHORIZE, IMAGE_USER. Names that fit none of these are dropped. The original key
    // spelling is kept in the object.
    streamMap( mp )
        .filterVal( DMUtils::isNotEmpty )
        .forEach( ( key, val ) ->
                   {
                     if ( userStringFields.contains( lower( key ) ) )
                      {
                        mo.put( key, val );
                      } else if ( userBitFields.contains( lower( key ) ) )
                      {
                        // Only the exact text "1" gives true; "0", "true" or any other value gives
                        // false.
                        mo.put( key, "1".equals(val) );
                      } else if (key.equals( "SEX" ))
                      {
                        mo.put( key, Short.parseShort( val ) );
                      } else if ( userDateFields.contains( lower( key ) ) )
                      {
                        mo.put( key, new Timestamp( time( parseLocalDateTime( val ) ) ) );
                      } else if (key.equals( "LAST_AUTHORIZE" ))
                      {
                        // Unlike the date fields, which are parsed from date text, this value
                        // arrives as a number and goes through timeJavaLong first.
                        mo.put( key, new Timestamp( timeJavaLong( parseLong( val ) ) ) );
                      } else if (key.equals( "IMAGE_USER" ))
                      {
                        mo.put( key, fromBase64( val ) );
                      }
                   }
        );

    if ( mp.containsKey( "ROLELIST" ) )
     {
       // For example "3,,7" splits into "3", "" and "7"; the empty part is skipped, so one
       // user_role row is written each for roles 3 and 7.
       streamDM( mp.get( "ROLELIST" ).split( "[,]" ) )
           .withAll( DMUtils::isNotEmpty,
                     rid -> batch( insert( "user_role" )
                                       .col( "id_user", luser )
                                       .col( "id_role", parseLong( rid ) )

                     )
           );
     }
   }

  protected void role( List<byte[]> lbytes )
   {
    var mp = readMap( lbytes );

    // A role record without a STR_NAME key writes nothing.
    if ( !mp.containsKey( "STR_NAME" ) ) return;

    // Role id -1 always gets a fixed Russian name, replacing whatever name was sent.
    if ( "-1".equals( params[ 1 ] ) ) mp.put( "STR_NAME", toBytes( "Без роли" ) );

    batch( insert( "roles" )
               .col( "id_role", longKey() )
               .col( "STR_NAME", mpNotEmpty( mp, "STR_NAME" ) ? toStr( mp.get( "STR_NAME" ) ) : null )
               .col( "TXT_DESCRIPTION", mpNotEmpty( mp, "TXT_DESCRIPTION" ) ? toStr( mp.get( "TXT_DESCRIPTION" ) ) : null )
               .col( "PANELS_XML",
                     mpNotEmpty( mp, "PANELS_XML" ) ? toStr( unzip( mp.get( "PANELS_XML" ) ) ) : null )
               .col( "MENU_XML",
                     mpNotEmpty( mp, "MENU_XML" ) ? toStr( unzip( mp.get( "MENU_XML" ) ) ) : null )

               .col( "ID_STARTNODE", mpNotEmpty( mp, "ID_STARTNODE" ) ? parseLong( toStr( mp.get( "ID_STARTNODE" ) ) ) : null )
               .col( "ROLE_MODE", mpNotEmpty( mp, "ROLE_MODE" ) ? parseInt( toStr( mp.get( "ROLE_MODE" ) ) ) : null )
    );
   }

  protected void roleForm( List<byte[]> lbytes )
   {
    var mp = readMap( lbytes );

    batch( insert( "role_forms" )
               .col( "id_role", longKey() )
               .col( "id_type", parseLong(  params[ 2 ] ))
               .col( "FORM_XML", mpNotEmpty( mp, "FORM_XML" ) ? mp.get( "FORM_XML" ) : null )
               .col( "WEB_XML", mpNotEmpty( mp, "WEB_XML" ) ? mp.get( "WEB_XML" ) : null )
               .col( "TOOLBAR_XML", mpNotEmpty( mp, "TOOLBAR_XML" ) ? mp.get( "TOOLBAR_XML" ) : null )
    );
   }

  protected void group( List<byte[]> lbytes )
   {
    var mp = readMapStr( lbytes );

    if ( mp.containsKey( "STR_NAME" ) )
     {
       batch( insert( "groups" )
                  .col( "id_group", longKey() )
                  .col( "STR_NAME", mpsNotEmpty( mp, "STR_NAME" ) ? mp.get( "STR_NAME" ) : null )
                  .col( "DESCRIPTION", mpsNotEmpty( mp, "DESCRIPTION" ) ? mp.get( "DESCRIPTION" ) : null )
                  .col( "N_RIGHT", mpsNotEmpty( mp, "N_RIGHT" ) ? parseLong( mp.get( "N_RIGHT" ) ) : null )
       );
     }
   }

  protected void userGroup( List<byte[]> lbytes )
   {
    var hs = readSetStr( lbytes );

    // One user_group row per group id in the set, all for the user in the key; an empty set writes
    // nothing.
    hs.forEach( sg ->
                    batch( insert( "user_group" )
                               .col( "id_user", longKey() )
                               .col( "id_group", parseLong( sg ) )
                    )
    );
   }

  protected void userProfile( List<byte[]> lbytes )
   {
    var mp = readMapStr( lbytes );
    batch( insert( "user_config" )
               .col( "id_user", longKey() )

               .col( "XML_MON", mpsNotEmpty( mp, "XML_MON" ) ? mp.get( "XML_MON" ) : null )
               .col( "CONF_DESIGN", mpsNotEmpty( mp, "CONF_DESIGN" ) ? mp.get( "CONF_DESIGN" ) : null )
               .col( "XML_IMPORT_CONFIG", mpsNotEmpty( mp, "XML_IMPORT_CONFIG" ) ? mp.get( "XML_IMPORT_CONFIG" ) : null )
               .col( "B_LIST", mpsNotEmpty( mp, "B_LIST" ) && is1( mp.get( "B_LIST" ) ) ? true : null )
               .col( "ID_START_NODE", mpsNotEmpty( mp, "ID_START_NODE" ) ? parseLong( mp.get( "ID_START_NODE" ) ) : null )
               .col( "ID_NODE", mpsNotEmpty( mp, "ID_NODE" ) ? parseLong( mp.get( "ID_NODE" ) ) : null )
               .col( "B_NAVPANEL", mpsNotEmpty( mp, "B_NAVPANEL" ) ? parseInt( mp.get( "B_NAVPANEL" ) ) : null )
    );
   }

  protected void userAttrs( List<byte[]> bytes )
   {
    if ( isEmpty( bytes ) ) return;

    // The first value is taken as the XML card text; an empty list or empty text writes nothing.
    String sxml = toStr( bytes.get( 0 ) );

    if ( isNotEmpty( sxml ) )
     {
       batch( insert( "user_attrs" )
                  .col( "id_user", longKey() )
                  .col( "id_node", parseLong( params[ 2 ] ) )
                  .col( "xml_card", sxml )
       );
     }
   }

  protected void userST( List<byte[]> lbytes )
   {
    var mp = readMapStr( lbytes );

    // Each map key is an attribute id, and its value is the configuration text for that attribute.
    streamMap( mp )
        .filterVal( DMUtils::isNotEmpty )
        .forEach( ( key, val ) ->
                   {
                     batch( insert( "user_stconf" )
                                .col( "id_user", longKey() )
                                .col( "id_attr", parseLong( key ) )
                                .col( "conf", val )
                     );

                   }
        );
   }

  protected void query(List<byte[]> lbytes)
   {
    var mp = readMapStr( lbytes );

    batch( insert( "queries" )
               .col( "id_query", longKey() )
               .col( "STR_NAME", mpsNotEmpty( mp, "STR_NAME" ) ? mp.get( "STR_NAME" ) : null )
               .col( "TEXT_QUERY", mpsNotEmpty( mp, "TEXT_QUERY" ) ? mp.get( "TEXT_QUERY" ) : null )
               .col( "ID_USER", mpsNotEmpty( mp, "ID_USER" ) ? parseLong( mp.get( "ID_USER" ) ) : null )
               .col( "QUERY_TYPE", mpsNotEmpty( mp, "QUERY_TYPE" ) ? parseInt( mp.get( "QUERY_TYPE" ) ) : null )
    );
   }

  /**
   * Entries are lowercase because user() compares them with lower(key). A new field must be added
   * here in lowercase or it will be ignored.
   */
  public static final Set<String> userStringFields = Set.of("str_login", "full_name", "description", "folder", "chief",
                                                            "secondary_name", "given_name", "mail", "personal_phone",
                                                            "work_phone", "job_title", "administrator_note",
                                                            "patronymic_name");
  public static final Set<String> userBitFields = Set.of("is_messages", "b_disabled", "active_directory");
  public static final Set<String> userDateFields = Set.of("when_created", "when_changed", "when_expires", "birth_day");
 }
