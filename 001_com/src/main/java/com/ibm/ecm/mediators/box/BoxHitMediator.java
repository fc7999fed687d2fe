/*
 * Turns one Box item (a file, folder or web link), or one file version, into the JSON hit and
 * attribute structures the mediator base class expects, and answers the capability queries for it.
 * A caller first supplies the item through setHit or setVersion. Both pass the live item's
 * permissions and lock to setPrivileges, which turns them into boolean privilege fields.
 * toJSONObject, buildAttributes and the can* methods then read only those stored fields and the
 * item, so they give meaningful results only after one of the setters has run. When both an item
 * and a version are held, toJSONObject describes the item, while getItemId, getItemName and
 * buildAttributes describe the version.
 */
package com.ibm.ecm.mediators.box;

import com.box.sdk.BoxFile;
import com.box.sdk.BoxFileVersion;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxLock;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.HitMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants.BoxProperty;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.Collator;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class BoxHitMediator extends HitMediator {

    private static final long serialVersionUID = -4964135168717446240L;

    /**
     * The item being described; when it is null, toJSONObject falls back to the version fields.
     */
    private BoxItem.Info hit;
    /**
     * Optional parent folder of the file; when present, its upload and download permissions decide
     * cancel-checkout instead of the file's lock owner.
     */
    private BoxFolder.Info parentFolderInfo;
    /**
     * Set only by setVersion; takes precedence over hit in getItemId, getItemName and
     * buildAttributes.
     */
    private BoxFileVersion version;
    /**
     * Label supplied by the caller and reported as-is as the version_number attribute, and only
     * when non-null; nothing here derives it from version.
     */
    private String versionNumber;
    /**
     * Gives the current user's ID for lock-owner comparisons and the SDK connection for the folder
     * path lookup.
     */
    private BoxConnection connection;

    /**
     * Lock state is filled in by setPrivileges from the file's lock info. It is reset for each
     * file passed to setPrivileges.
     */
    private boolean locked = false;
    private String lockedBy = null;
    
    private boolean syncEnabled = false;
    
    /**
     * Null when either of the shorter constructors is used; passed unchanged to
     * BoxUtil.getFolderPath.
     */
    private RepositoryConfig repositoryConfig;
    
    // Box item Privileges

    private boolean privAddItem = false;
    private boolean privCheckInDoc = false;
    private boolean privCheckInOutDoc = false;
    private boolean privEditDoc = false;
    private boolean privCheckOutDoc = false;
    private boolean privCanCancelCheckout = false;
    private boolean privMoveToFolder = false;
    private boolean privAddToFolder = false;
    private boolean privAddDoc = false;
    private boolean privViewDoc = false;
    private boolean privViewAnno = false;
    private boolean privEditAnno = false;
    private boolean privEditProp = false;
    private boolean privRemoveFromFolder = false;
    private boolean privAddLink = true; // Always true
    private boolean privDelete = false;
    private boolean privDelegate = false;
    private boolean privModifyPermissions = false;
    private boolean privComment = false;
    
    /**
     * The only constructor that records a repositoryConfig for the folder path lookup.
     */
    public BoxHitMediator(
            HttpServletRequest request,
            MessageResources messageResources,
            Locale locale,
            BoxConnection connection,
            RepositoryConfig repositoryConfig)
    {
        super(request, messageResources, locale);
        this.connection = connection;
        this.repositoryConfig = repositoryConfig;
    }

    /**
     * Leaves repositoryConfig null.
     */
    public BoxHitMediator(
            HttpServletRequest request,
            MessageResources messageResources,
            Locale locale,
            BoxConnection connection)
    {
        super(request, messageResources, locale);
        this.connection = connection;
    }

    /**
     * Builds a mediator for another request that shares the messageResources, locale and
     * connection of an existing one; repositoryConfig and all item, version and privilege state
     * start from their defaults.
     */
    private BoxHitMediator(
            HttpServletRequest request,
            BoxHitMediator hitMediator)
    {
        super(request, hitMediator.messageResources, hitMediator.locale);
        this.connection = hitMediator.connection;
    }

    /**
     * Stores the parent before delegating because setPrivileges reads parentFolderInfo; with the
     * two steps reversed, cancel-checkout would be computed from a missing or earlier parent.
     */
    public void setHit(
            BoxItem.Info hit,
            BoxFolder.Info parentFolderInfo )
    {
        this.parentFolderInfo = parentFolderInfo;
        setHit(hit);
    }

    /**
     * Replaces hit and recomputes privileges; parentFolderInfo keeps whatever value an earlier
     * call left in it.
     */
    public void setHit(BoxItem.Info hit)
    {
        this.hit = hit;
        setPrivileges(hit);
    }

    protected BoxItem.Info getHit()
    {
        return hit;
    }

    /**
     * Privileges come from current, the live item, because the version object supplies no
     * permissions or lock here; hit is not touched, so toJSONObject uses the version branch only
     * if no hit was ever set.
     */
    public void setVersion(
            BoxFileVersion version,
            String versionNumber,
            BoxItem.Info current)
    {
        this.version = version;
        this.versionNumber = versionNumber;
        setPrivileges(current);
    }

    /**
     * Chooses by runtime type: files combine their permissions with lock state and the parent
     * folder, while folders and web links map permissions straight to flags. An item of any other
     * type, or null, changes nothing.
     */
    private void setPrivileges( BoxItem.Info boxItemInfo )
    {
        if( boxItemInfo instanceof BoxFile.Info)
        {
            BoxFile.Info fileInfo          = (BoxFile.Info) boxItemInfo;
            EnumSet<BoxFile.Permission> permissions = fileInfo.getPermissions();
            BoxLock lockInfo   = fileInfo.getLock();
            String lockedById = null;
            // Reset here so that an unlocked file does not keep the lock of a file passed earlier;
            // lockedById stays null unless the lock branch runs.
            locked = false;
            lockedBy = null;
            // Only a lock whose type equals "lock" counts; a null lock or any other type leaves
            // the file unlocked.
            if( lockInfo !=null && lockInfo.getType().equals("lock") )
            {
                locked = true;
                lockedBy    = lockInfo.getCreatedBy().getName(); 
                lockedById  = lockInfo.getCreatedBy().getID(); 
            }
            
            // With a parent folder, cancel-checkout needs both CAN_UPLOAD and CAN_DOWNLOAD on that
            // folder, whatever the file's lock state; the loop stops as soon as both have been
            // seen.
            if( parentFolderInfo != null )
            {
                EnumSet<BoxFolder.Permission> folderPermissions = parentFolderInfo.getPermissions();
                boolean canUpload = false;
                boolean canDownload = false;
                
                for(BoxFolder.Permission folderPermission : folderPermissions) 
                {
                    if( folderPermission == BoxFolder.Permission.CAN_UPLOAD )
                        canUpload = true;
                    
                    else if( folderPermission == BoxFolder.Permission.CAN_DOWNLOAD  )
                        canDownload = true;
                    
                    if( canUpload && canDownload )
                        break;
                }
                
                if( canUpload && canDownload )
                    privCanCancelCheckout = true;
            }

            // A null or empty permission set leaves every file flag as it was.
            if( permissions != null && permissions.size() > 0 )
            {
                for(BoxFile.Permission permission : permissions) 
                {
                    // Content edit needs upload plus either no lock or a lock held by the current
                    // user; lockedById is dereferenced only when locked is true, which is the only
                    // case where it was assigned. Example: if the lock creator's ID and the
                    // connection user ID are both "42", privEditDoc turns on; if the lock creator
                    // is "7", it stays off.
                    if( permission == BoxFile.Permission.CAN_UPLOAD )
                    {
                        privAddItem     = true;
                        privAddDoc      = true;
                        if( !locked || 
                                ( locked && lockedById.equalsIgnoreCase(connection.getUserId()) )
                        )
                            privEditDoc = true;
                    }

                    // Rename, reported as property edit, follows the same lock-owner rule as
                    // content edit.
                    if( permission == BoxFile.Permission.CAN_RENAME &&
                            ( !locked || 
                                ( locked && lockedById.equalsIgnoreCase(connection.getUserId()) )
                            )
                    )
                        privEditProp = true;
                    
                    // Check-in and check-out need both download and upload; hasPermission looks up
                    // upload because this loop sees one permission at a time. Example: download
                    // plus upload on an unlocked file gives privCheckOutDoc; on the same file
                    // locked by anyone, it gives privCheckInDoc and privCheckInOutDoc instead.
                    if( permission == BoxFile.Permission.CAN_DOWNLOAD )
                    {
                        privViewDoc     = true;
                        if( hasPermission( BoxFile.Permission.CAN_UPLOAD, permissions) )
                        {
                            if( locked )
                            {
                                privCheckInDoc = true;
                                privCheckInOutDoc = true;
                                // Without a parent folder, cancel-checkout falls back to the lock
                                // owner, so only the user holding the lock gets it.
                                if( parentFolderInfo == null && lockedById.equalsIgnoreCase(connection.getUserId()) )
                                    privCanCancelCheckout = true;
                            }    
                            else if( !locked )
                                privCheckOutDoc = true;
                        }    
                    }

                    // Move and add-to-folder need delete permission and either no lock or the
                    // current user's lock; the missing locked guard does not matter because
                    // !locked has already short-circuited the unlocked case.
                    if( permission == BoxFile.Permission.CAN_DELETE &&
                            ( !locked ||
                              ( lockedById.equalsIgnoreCase(connection.getUserId()) )
                            )
                    )
                    {
                        privAddToFolder = true;
                        privMoveToFolder = true;
                    }

                    // Delete itself is stricter than move: any lock, even the current user's,
                    // blocks it.
                    if( permission == BoxFile.Permission.CAN_DELETE && !locked )
                    {
                        privDelete = true;
                        privRemoveFromFolder = true;
                    }

                    // Sharing and permission changes are blocked by any lock, whoever holds it.
                    if( permission == BoxFile.Permission.CAN_SET_SHARE_ACCESS && !locked )
                    {
                        privDelegate = true;
                        privModifyPermissions = true;
                    }
                    if( permission == BoxFile.Permission.CAN_COMMENT )
                    {
                        privComment = true;
                    }
                }
            }
        }
        else if(boxItemInfo instanceof BoxFolder.Info)
        {
            // Folders carry no lock here, so each permission maps straight to flags; delete also
            // grants move, and upload also grants add-to-folder.
            BoxFolder.Info folderInfo = (BoxFolder.Info) boxItemInfo;
            EnumSet<BoxFolder.Permission> permissions = folderInfo.getPermissions();
            if( permissions != null && permissions.size() > 0 )
            {
                for(BoxFolder.Permission permission : permissions) 
                {
                    if( permission == BoxFolder.Permission.CAN_DELETE )
                    {
                        privDelete = true;
                        privRemoveFromFolder = true;
                        privMoveToFolder = true;
                    }

                    if( permission == BoxFolder.Permission.CAN_UPLOAD )
                    {
                        privAddToFolder = true;
                        privAddItem = true;
                        privAddDoc = true;
                    }

                    if( permission == BoxFolder.Permission.CAN_RENAME )
                    {
                        privEditProp = true;
                    }

                    if( permission == BoxFolder.Permission.CAN_SET_SHARE_ACCESS )
                    {
                        privModifyPermissions = true;
                        privDelegate = true;
                    }
                }
            }
        }
        else if((Object) boxItemInfo instanceof BoxWebLink.Info)
        {
            // The cast through Object lets the instanceof test and this cast compile however the
            // declared Info types relate.
            BoxWebLink.Info webLinkInfo = (BoxWebLink.Info) (Object) boxItemInfo;
            // the served SDK does not parse web link permissions; they are read from the item's JSON
            JsonValue permissionsJson = JsonObject.readFrom(webLinkInfo.getJson()).get("permissions");
            // Only members whose value is JSON true are kept: for
            // {"can_delete":true,"can_rename":false} the set holds just can_delete. A missing or
            // non-object permissions value yields an empty set.
            Set<String> permissions = new HashSet<String>();
            if( permissionsJson != null && permissionsJson.isObject() )
                for( JsonObject.Member member : permissionsJson.asObject() )
                    if( member.getValue().isTrue() ) permissions.add(member.getName());
            
            // Web links can always be viewed
            privViewDoc = true;
            // Web-link permission names are matched exactly as lowercase strings, and no lock is
            // considered; delete grants delete, remove, add-to-folder and move-to-folder at once.
            if( permissions != null && permissions.size() > 0 )
            {
                for(String permission : permissions) 
                {
                    if( permission.equals("can_delete") )
                    {
                        privDelete = true;
                        privRemoveFromFolder = true;
                        privAddToFolder = true;
                        privMoveToFolder = true;
                    }

                    if( permission.equals("can_rename") )
                    {
                        privEditProp = true;
                    }

                    if( permission.equals("can_set_share_access") )
                    {
                        privModifyPermissions = true;
                        privDelegate = true;
                    }
                }
            }
        }
    }

    /**
     * Linear membership test over the set; returns false for a null or empty set.
     */
    private boolean hasPermission( 
            BoxFile.Permission checkPermission,
            EnumSet<BoxFile.Permission> permissions 
    )
    {
        if( permissions != null && permissions.size() > 0 )
        {
            for(BoxFile.Permission permission : permissions) 
            {
                if( checkPermission == permission )
                    return true;
            }
        }
        
        return false;
    }
    
    @SuppressWarnings("unchecked")
    public JSONObject toJSONObject() 
    {
        String methodName = "toJSONObject";
        
        Logger.logEntry(this, methodName, request);
        
        // Starts from the base class JSON and adds type-specific fields; hit is used whenever it
        // is set, even if a version is also held.
        JSONObject jsonHit = super.toJSONObject();
        
        if (hit != null) 
        {
            String itemId =BoxUtil.getDocId(hit);

            jsonHit.put("docid", itemId);

            // add document specific fields
            if( hit instanceof BoxFile.Info )
            {
                jsonHit.put("template_name" , BoxClass.file.toString() );
                jsonHit.put("template"      , BoxClass.file.toString());
                jsonHit.put("template_label", messageResources.getMessage(getLocale(), BoxClass.file.getMessageKey() ) );
                jsonHit.put("contentSize"   , hit.getSize() );
                jsonHit.put("mimetype"      , MimeTypeUtil.getMimeType( ((BoxFile.Info)hit).getExtension() ) );
                // Lock fields reflect the most recent setPrivileges call.
                jsonHit.put("locked"        , locked);
                jsonHit.put("lockedUser"    , lockedBy);
                jsonHit.put("capabilityComment"   , "documentonly");
                jsonHit.put("privComment", privComment);
                jsonHit.put("currentVersion", true);

            } 
            else if(hit instanceof BoxFolder.Info)
            {
                jsonHit.put("template_name" ,BoxClass.folder.toString());
                jsonHit.put("template"      ,BoxClass.folder.toString());
                jsonHit.put("template_label",messageResources.getMessage(getLocale(), BoxClass.folder.getMessageKey()));
                // Folders report 0 here, although buildAttributes reports the folder's own size.
                jsonHit.put("contentSize"   , 0 );
                jsonHit.put("mimetype"      ,"folder" );
                jsonHit.put("syncEnabled"   ,syncEnabled );
                jsonHit.put("isExternal"    ,(((BoxFolder.Info)hit).getIsExternallyOwned()));
                jsonHit.put("hasCollaborations", ((BoxFolder.Info)hit).getHasCollaborations() );
            } 
            else if((Object) hit instanceof BoxWebLink.Info )
            {
                jsonHit.put("template_name" ,BoxClass.web_link.toString());
                jsonHit.put("template" ,BoxClass.web_link.toString());
                jsonHit.put("template_label",messageResources.getMessage(getLocale(), BoxClass.web_link.getMessageKey()));
                jsonHit.put("contentSize", 0 );
                jsonHit.put("mimetype"   , "application/x-box-web-link");
                // filename carries the link target URL, or an empty string when the link has none.
                jsonHit.put("filename"   , ((BoxWebLink.Info) (Object) hit).getLinkURL() != null ? ((BoxWebLink.Info) (Object) hit).getLinkURL().toString() : "");
            }
        }
        else if(version != null)
        {
            jsonHit.put("docid", version.getID() );
            jsonHit.put("template_name" , BoxClass.file.toString());
            jsonHit.put("template"      , BoxClass.file.toString());
            jsonHit.put("template_label", messageResources.getMessage(getLocale(), BoxClass.file.getMessageKey()));
            jsonHit.put("contentSize"   , version.getSize() );

            // Determine the MIME type
            int i = version.getName().lastIndexOf(".");
            String mimeType = "";
            // The extension is the text after the last dot, so "report.v2.pdf" yields "pdf"; a
            // name with no dot leaves mimetype as an empty string.
            if( i > -1 )
            {
                String ext = version.getName().substring(i+1);
                mimeType = MimeTypeUtil.getMimeType(ext);
            }

            jsonHit.put("mimetype", mimeType);
            jsonHit.put("locked"        , locked);
            jsonHit.put("lockedUser"    , lockedBy);
            jsonHit.put("capabilityComment"   , "documentonly");
            jsonHit.put("privComment",privComment );
        }

        // Added to every result, including when neither hit nor version is set.
        jsonHit.put("supportsTag", true);
        
        Logger.logExit(this, methodName, request);

        return jsonHit;
    }

    public String getItemId() throws Exception 
    {
        String itemId = "";
        
        // Checks version before hit, the reverse of toJSONObject's order.
        if( version != null )
            itemId = BoxUtil.getDocId(version);
        else
            itemId = BoxUtil.getDocId(hit);
        
        return itemId;
    }

    public String getItemName() throws Exception 
    {
        // Needs setHit or setVersion to have run first; with both fields null, hit is dereferenced
        // while null.
        if( version != null )
            return version.getName();
        
        return hit.getName();
    }

    @SuppressWarnings("unchecked")
    public JSONObject buildAttributes() 
    {
        String methodName = "buildAttributes";
        Logger.logEntry(this, methodName, request);
        
        // A held version gets its own smaller attribute set; everything below assumes hit is
        // non-null.
        if (version != null)
            return buildVersionAttributes();

        // Each attribute is a JSON array of [value, data type]; the size entries add a third
        // element holding the format.
        JSONObject jsonAttributes = new JSONObject();

        JSONArray jsonAttributeInfo = new JSONArray();
        jsonAttributeInfo.add( hit.getID() );
        jsonAttributeInfo.add( BoxProperty.id.getDataType());
        jsonAttributes.put( BoxProperty.id.toString(), jsonAttributeInfo);

        jsonAttributeInfo = new JSONArray();
        jsonAttributeInfo.add( hit.getName() );
        jsonAttributeInfo.add( BoxProperty.name.getDataType());
        // The name is published twice, under "{NAME}" and under the name property key.
        jsonAttributes.put( "{NAME}", jsonAttributeInfo);

        jsonAttributeInfo = new JSONArray();
        jsonAttributeInfo.add( hit.getName() );
        jsonAttributeInfo.add( BoxProperty.name.getDataType());
        jsonAttributes.put( BoxProperty.name.toString(), jsonAttributeInfo);

        // description
        jsonAttributeInfo = new JSONArray();
        jsonAttributeInfo.add( hit.getDescription() );
        jsonAttributeInfo.add( BoxProperty.description.getDataType());
        jsonAttributes.put( BoxProperty.description.toString(), jsonAttributeInfo);

        if( hit.getOwnedBy() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( hit.getOwnedBy().getName() );
            jsonAttributeInfo.add( BoxProperty.owned_by.getDataType());
            jsonAttributes.put( BoxProperty.owned_by.toString(), jsonAttributeInfo);
        }

        if( hit.getCreatedBy() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( hit.getCreatedBy().getName() );
            jsonAttributeInfo.add( BoxProperty.created_by.getDataType());
            jsonAttributes.put( BoxProperty.created_by.toString(), jsonAttributeInfo);
        }

        if( hit.getModifiedBy() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( hit.getModifiedBy().getName() );
            jsonAttributeInfo.add( BoxProperty.modified_by.getDataType());
            jsonAttributes.put( BoxProperty.modified_by.toString(), jsonAttributeInfo);
        }
        // add folder path
        String path = BoxUtil.getFolderPath(repositoryConfig, connection.getConnection(), hit);
        if( path != null ) 
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add(path);
            jsonAttributeInfo.add("xs:string");
            jsonAttributes.put( "folderPath", jsonAttributeInfo);
        }

        List<String> tags = hit.getTags();
        if(tags != null) 
        {
            // Sorts the list returned by getTags in place with a Collator for the JVM default
            // locale, not the request locale, then wraps the sorted tags as one nested array
            // value.
            Collections.sort(tags, Collator.getInstance());                                
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(tags);

            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( jsonArray );
            jsonAttributeInfo.add( BoxProperty.tags.getDataType());
            jsonAttributes.put( BoxProperty.tags.toString(), jsonAttributeInfo);
        }

        // Each date goes through DateUtil.getISODateString, and a null date is omitted rather than
        // sent empty.
        if( hit.getCreatedAt() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( DateUtil.getISODateString( hit.getCreatedAt(), true) );
            jsonAttributeInfo.add( BoxProperty.created_at.getDataType());
            jsonAttributes.put( BoxProperty.created_at.toString(), jsonAttributeInfo);
        }

        if( hit.getModifiedAt() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( DateUtil.getISODateString(hit.getModifiedAt(), true) );
            jsonAttributeInfo.add( BoxProperty.modified_at.getDataType());
            jsonAttributes.put( BoxProperty.modified_at.toString(), jsonAttributeInfo);
        }

        // Add file or folder size
        if( hit instanceof BoxFile.Info )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( ((BoxFile.Info) hit).getSize() );
            jsonAttributeInfo.add( BoxProperty.size.getDataType());
            jsonAttributeInfo.add( BoxProperty.size.getFormat() );
            jsonAttributes.put( BoxProperty.size.name(), jsonAttributeInfo);

            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( ((BoxFile.Info) hit).getVersionNumber() );
            jsonAttributeInfo.add( BoxProperty.version_number.getDataType());
            jsonAttributes.put( BoxProperty.version_number.toString(), jsonAttributeInfo);

            // add Box specific fields
            if( hit.getContentCreatedAt() != null )
            {
                jsonAttributeInfo = new JSONArray();
                jsonAttributeInfo.add( DateUtil.getISODateString(hit.getContentCreatedAt(), true) );
                jsonAttributeInfo.add( BoxProperty.content_created_at.getDataType());
                jsonAttributes.put( BoxProperty.content_created_at.name(), jsonAttributeInfo);
            }

            if( hit.getContentModifiedAt() != null )
            {
                jsonAttributeInfo = new JSONArray();
                jsonAttributeInfo.add( DateUtil.getISODateString(hit.getContentModifiedAt(), true) );
                jsonAttributeInfo.add( BoxProperty.content_modified_at.getDataType());
                jsonAttributes.put( BoxProperty.content_modified_at.name(), jsonAttributeInfo);
            }
            
            long commentCount = ((BoxFile.Info) hit).getCommentCount();
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( commentCount );
            jsonAttributeInfo.add( BoxProperty.comment_count.getDataType());
            jsonAttributes.put( BoxProperty.comment_count.toString(), jsonAttributeInfo);
            
            jsonAttributeInfo = new JSONArray();
            // Same extension-based MIME lookup as toJSONObject, so the two outputs agree for a
            // file.
            jsonAttributeInfo.add( MimeTypeUtil.getMimeType( ((BoxFile.Info)hit).getExtension() ) );
            jsonAttributeInfo.add( BoxProperty.$mime_type.getDataType());
            jsonAttributes.put( BoxProperty.$mime_type.toString(), jsonAttributeInfo);
        }
        else if( hit instanceof BoxFolder.Info )
        {
            jsonAttributeInfo = new JSONArray();
            // Folders also get a size attribute here, unlike toJSONObject, which fixes contentSize
            // at 0 for folders.
            jsonAttributeInfo.add( ((BoxFolder.Info) hit).getSize() );
            jsonAttributeInfo.add( BoxProperty.size.getDataType());
            jsonAttributeInfo.add( BoxProperty.size.getFormat() );
            jsonAttributes.put( BoxProperty.size.name(), jsonAttributeInfo);
        }
        else if((Object) hit instanceof BoxWebLink.Info )
        {
            // A null link URL becomes an empty string, so the url attribute is present for every
            // web link.
            String url =  ((BoxWebLink.Info) (Object) hit).getLinkURL() != null ? ((BoxWebLink.Info) (Object) hit).getLinkURL().toString() : null;
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( url != null ? url : "" );
            jsonAttributeInfo.add( BoxProperty.url.getDataType());
            jsonAttributes.put( BoxProperty.url.name(), jsonAttributeInfo);
                 
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( "application/x-box-web-link" );
            jsonAttributeInfo.add( BoxProperty.$mime_type.getDataType());
            jsonAttributes.put( BoxProperty.$mime_type.toString(), jsonAttributeInfo);
        }

        Logger.logExit(this, methodName, request);

        return jsonAttributes;
    }

    @SuppressWarnings("unchecked")
    public JSONObject buildVersionAttributes() 
    {
        String methodName = "buildVersionAttributes";

        Logger.logEntry(this, methodName, request);

        // Needs version to be non-null; it leaves out the description, owner, creator, folder
        // path, tags and size that item attributes carry.
        JSONObject jsonAttributes = new JSONObject();

        JSONArray jsonAttributeInfo = new JSONArray();
        jsonAttributeInfo.add( version.getID() );
        jsonAttributeInfo.add( BoxProperty.id.getDataType());
        jsonAttributes.put( BoxProperty.id.toString(), jsonAttributeInfo);

        jsonAttributeInfo = new JSONArray();
        jsonAttributeInfo.add( version.getName() );
        jsonAttributeInfo.add( BoxProperty.name.getDataType());
        jsonAttributes.put( "{NAME}", jsonAttributeInfo);

        // versionNumber is set only through setVersion, so this entry appears only when that
        // caller passed a value.
        if( versionNumber != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( versionNumber );
            jsonAttributeInfo.add( BoxProperty.version_number.getDataType());
            jsonAttributes.put( BoxProperty.version_number.toString(), jsonAttributeInfo);
        }
             
        if( version.getCreatedAt() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( DateUtil.getISODateString( version.getCreatedAt(), true) );
            jsonAttributeInfo.add( BoxProperty.created_at.getDataType());
            jsonAttributes.put( BoxProperty.created_at.toString(), jsonAttributeInfo);
        }

        if( version.getModifiedAt() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( DateUtil.getISODateString(version.getModifiedAt(), true) );
            jsonAttributeInfo.add( BoxProperty.modified_at.getDataType());
            jsonAttributes.put( BoxProperty.modified_at.toString(), jsonAttributeInfo);
        }

        if( version.getModifiedBy() != null )
        {
            jsonAttributeInfo = new JSONArray();
            jsonAttributeInfo.add( version.getModifiedBy().getName() );
            jsonAttributeInfo.add( BoxProperty.modified_by.getDataType());
            jsonAttributes.put( BoxProperty.modified_by.toString(), jsonAttributeInfo);
        }

        Logger.logExit(this, methodName, request);

        return jsonAttributes;
    }

    public boolean canEditProperties() throws Exception 
    {
        return privEditProp;
    }

    /**
     * Reflects upload permission combined with the lock-owner rule from setPrivileges.
     */
    public boolean canEditDoc() throws Exception 
    {
        return privEditDoc;
    }

    public boolean canAddDoc() throws Exception 
    {
        return privAddDoc;
    }

    public boolean canAddItem() throws Exception 
    {
        return privAddItem;
    }
    
    /**
     * Email, export, print and view all reuse privViewDoc; none of them has a flag of its own.
     */
    public boolean canEmailDoc() throws Exception
    {
        return privViewDoc; 
    }

    public boolean canExport() throws Exception 
    {
        return privViewDoc;
    }

    public boolean canAddToFolder() throws Exception 
    {
        return privAddToFolder;
    }

    public boolean canRemoveFromFolder() throws Exception 
    {
        return privRemoveFromFolder;
    }

    /**
     * Returns the field that starts true and that setPrivileges never changes, so links can be
     * added to any item.
     */
    public boolean canAddLink() throws Exception 
    {
        return privAddLink;
    }

    public boolean canPrintDoc() throws Exception 
    {
        return privViewDoc;
    }

    /**
     * True only for a locked file whose permissions include both download and upload.
     */
    public boolean canCheckInOutDoc() throws Exception 
    {
        return privCheckInOutDoc;
    }

    public boolean canCheckInDoc() throws Exception 
    {
        return privCheckInDoc;
    }

    /**
     * True only for an unlocked file whose permissions include both download and upload.
     */
    public boolean canCheckOutDoc() throws Exception 
    {
        return privCheckOutDoc;
    }

    /**
     * Result of either the parent-folder rule or the lock-owner rule, depending on whether a
     * parent folder was supplied.
     */
    public boolean canCancelCheckOutDoc() throws Exception 
    {
        return privCanCancelCheckout;
    }

    /**
     * setPrivileges assigns neither annotation flag, so this and canEditAnnotations return false.
     */
    public boolean canViewAnnotations() throws Exception 
    {
        return privViewAnno;
    }

    public boolean canEditAnnotations() throws Exception 
    {
        return privEditAnno;
    }

    public boolean canViewDoc() throws Exception 
    {
        return privViewDoc;
    }

    /**
     * Files need delete permission and no lock at all; folders and web links need only delete
     * permission.
     */
    public boolean canDelete() throws Exception 
    {
        return privDelete;
    }

    /**
     * Workflow, hold, versioning, notes, class change and declare are reported as unavailable for
     * every Box item.
     */
    public boolean canStartWorkflow() throws Exception 
    {
        return false;
    }

    public boolean canHold() throws Exception 
    {
        return false;
    }

    public boolean canMoveToFolder() throws Exception 
    {
        return privMoveToFolder;
    }

    public boolean canMajorVersion() throws Exception 
    {
        return false;
    }

    public boolean canMinorVersion() throws Exception 
    {
        return false;
    }

    /**
     * Follows share-access permission; on files any lock blocks it.
     */
    public boolean canModifyPermissions() throws Exception 
    {
        return privModifyPermissions;
    }

    public boolean canViewNotes() throws Exception 
    {
        return false;
    }

    public boolean canRemoveLink() throws Exception 
    {
        return false;
    }

    public boolean canAddNotes() throws Exception 
    {
        return false;
    }

    public boolean canModifyNotes() throws Exception 
    {
        return false;
    }

    public boolean canPrintNotes() throws Exception 
    {
        return false;
    }

    public boolean canChangeClass() throws Exception 
    {
        return false;
    }

    public boolean canDeclare() throws Exception 
    {
        return false;
    }

    /**
     * Set together with privModifyPermissions in every branch of setPrivileges, so the two answers
     * always agree.
     */
    protected boolean canDelegate() throws Exception 
    {
        return privDelegate;
    }
}
