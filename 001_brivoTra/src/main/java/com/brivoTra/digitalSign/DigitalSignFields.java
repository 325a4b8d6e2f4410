/*
 * Holds one field placed on a digital-sign document. It is stored as a MongoDB document in the
 * DIGITAL_SIGN_POSITION collection and is also used as a JSON model through Jackson. Each field
 * carries its placement (top, left, height, width, a separate set-prefixed group, docIndex and
 * pageHeight), its text styling, its value and state flags such as approved, rejected, deleted and
 * edit. Several flags have two accessor pairs over one backing field. The is-prefixed pair passes
 * null through, while getTagEnable, getDeleted and getEdit turn null into false and log it.
 * Unknown JSON properties are ignored instead of failing deserialization.
 */
package com.brivoTra.digitalSign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.web.multipart.MultipartFile;

@Document(collection = "DIGITAL_SIGN_POSITION")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DigitalSignFields {
	
	/**
	 * Used only by the null-defaulting getters and by getBlank. Each such call logs at info level,
	 * so serializing many fields can produce many log lines.
	 */
	private static final Logger log = LoggerFactory.getLogger(DigitalSignFields.class);

	/**
	 * Mongo identifier. It is public, so it can be set directly or through get_id/set_id, and
	 * Spring Data generates one when a document is saved while it is null.
	 */
	@Id
	public ObjectId _id;
	
	private String fieldName;
	private String fieldType;
	private String fieldLabel;
	private String fieldImage;
	private Integer height;
	private Integer width;
	private Double top;
	private Double left;
	/**
	 * Despite the Id suffix, this holds a whole DigitalSignUser object, not an identifier string
	 * like digiSignDocId and digiSignId.
	 */
	private DigitalSignUser digiSignUsrId;
	private String digiSignDocId;
	private Integer docIndex;
	private String digiSignId;
	private String value;
	private String value1;
	/**
	 * Shared by getIsBlank/setIsBlank and getBlank/setBlank. Unlike the deleted and edit flags,
	 * neither getter turns null into false.
	 */
	private Boolean isBlank;
	private List<MultipartFile> uploadedFile;
	private Boolean approved;
	private Boolean rejected;
	private String handlingIdentity;
	private String imageUrl;
	private Boolean isDeleted;
	private Integer fontSize;
	private String fontFamily;
	private String fontColor;
	private String bgColor;
	private Integer letterSpace;
	/**
	 * Renamed so JSON reads and writes this as lineSpace, while the Java accessors stay
	 * getLineSpacing and setLineSpacing.
	 */
	@JsonProperty("lineSpace")
	private Integer lineSpacing;
	private String verticalAlign;
	/**
	 * Primitive, so it is false until set and can never hold null; see setJustify.
	 */
	private boolean justify;
	private String signedDate;
	private String selectStyle;
	private String stampShape;
	private Boolean isEdit;
	/**
	 * setLeft, setTop, setHeight and setWidth are stored apart from left, top, height and width.
	 * Their getters are getSetLeft and so on, so JSON names them setLeft, setTop, setHeight and
	 * setWidth.
	 */
	private Double setLeft;
	private Double setTop;
	private Integer setHeight;
	private Integer setWidth;
	private Boolean approveFieldAdded;
	private Boolean declineFieldAdded;
	private Integer pageHeight;
	private Boolean isTagEnable;
    private String selectedFormat;
    private Integer dateFormatValue; // Stores the integer value corresponding to the format


	

	public Boolean getDeclineFieldAdded() {
		return declineFieldAdded;
	}

	public void setDeclineFieldAdded(Boolean declineFieldAdded) {
		this.declineFieldAdded = declineFieldAdded;
	}

	public Boolean getApproveFieldAdded() {
		return approveFieldAdded;
	}

	public void setApproveFieldAdded(Boolean approveFieldAdded) {
		this.approveFieldAdded = approveFieldAdded;
	}

	public Double getSetLeft() {
		return setLeft;
	}

	public void setSetLeft(Double setLeft) {
		this.setLeft = setLeft;
	}

	public Double getSetTop() {
		return setTop;
	}

	public void setSetTop(Double setTop) {
		this.setTop = setTop;
	}

	public Integer getSetHeight() {
		return setHeight;
	}

	public void setSetHeight(Integer setHeight) {
		this.setHeight = setHeight;
	}

	public Integer getSetWidth() {
		return setWidth;
	}

	public void setSetWidth(Integer setWidth) {
		this.setWidth = setWidth;
	}

	public Boolean getIsEdit() {
		return isEdit;
	}

	public void setIsEdit(Boolean isEdit) {
		this.isEdit = isEdit;
	}


    public Boolean getIsTagEnable() {
        return isTagEnable;
    }

    public void setIsTagEnable(Boolean isTagEnable) {
        this.isTagEnable = isTagEnable;
    }

    public String getSelectedFormat() {
        return selectedFormat;
    }

    public void setSelectedFormat(String selectedFormat) {
        this.selectedFormat = selectedFormat;
    }

    public Integer getDateFormatValue() {
        return dateFormatValue;
    }

    public void setDateFormatValue(Integer dateFormatValue) {
        this.dateFormatValue = dateFormatValue;
    }
  
    /**
     * Reads the same field as getIsTagEnable, but turns null into false with an info log. Jackson
     * treats the two getters as separate properties, isTagEnable and tagEnable, so serialized
     * output carries both.
     */
    public Boolean getTagEnable() {
        if (isTagEnable == null) {
            log.info("isTagEnable is null, returning default value: false");
            return false;
        }
        return isTagEnable;
    }
    
    /**
     * Writes the same field as setIsTagEnable. If incoming JSON supplies both tagEnable and
     * isTagEnable, whichever setter runs last decides the value.
     */
    public void setTagEnable(Boolean tagEnable) {
        isTagEnable = tagEnable;
    }
	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public Integer getHeight() {
		return height;
	}

	public Integer getWidth() {
		return width;
	}

	public Double getTop() {
		return top;
	}

	public Double getLeft() {
		return left;
	}

	/**
	 * Returns the embedded user object. It is null until setDigiSignUsrId is called or until a
	 * loaded document carries one.
	 */
	public DigitalSignUser getDigiSignUsrId() {
		return digiSignUsrId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public Boolean getIsBlank() {
		return isBlank;
	}

	public void setIsBlank(Boolean isBlank) {
		this.isBlank = isBlank;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public void setTop(Double top) {
		this.top = top;
	}

	public void setLeft(Double left) {
		this.left = left;
	}

	public void setDigiSignUsrId(DigitalSignUser digiSignUsrId) {
		this.digiSignUsrId = digiSignUsrId;
	}

	public ObjectId get_id() {
		return _id;
	}

	public void set_id(ObjectId _id) {
		this._id = _id;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	public String getDigiSignDocId() {
		return digiSignDocId;
	}

	public void setDigiSignDocId(String digiSignDocId) {
		this.digiSignDocId = digiSignDocId;
	}

	public Integer getDocIndex() {
		return docIndex;
	}

	public void setDocIndex(Integer docIndex) {
		this.docIndex = docIndex;
	}

	public String getDigiSignId() {
		return digiSignId;
	}

	public void setDigiSignId(String digiSignId) {
		this.digiSignId = digiSignId;
	}

	public List<MultipartFile> getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(List<MultipartFile> uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public Boolean getApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
	}

	public Boolean getRejected() {
		return rejected;
	}

	public void setRejected(Boolean rejected) {
		this.rejected = rejected;
	}

	public String getFieldImage() {
		return fieldImage;
	}

	public void setFieldImage(String fieldImage) {
		this.fieldImage = fieldImage;
	}

	public String getHandlingIdentity() {
		return handlingIdentity;
	}

	public void setHandlingIdentity(String handlingIdentity) {
		this.handlingIdentity = handlingIdentity;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public Integer getLetterSpace() {
		return letterSpace;
	}

	public void setLetterSpace(Integer letterSpace) {
		this.letterSpace = letterSpace;
	}

	public String getSignedDate() {
		return signedDate;
	}

	public void setSignedDate(String signedDate) {
		this.signedDate = signedDate;
	}

	public String getSelectStyle() {
		return selectStyle;
	}

	public void setSelectStyle(String selectStyle) {
		this.selectStyle = selectStyle;
	}

	public String getStampShape() {
		return stampShape;
	}

	public void setStampShape(String stampShape) {
		this.stampShape = stampShape;
	}

	/**
	 * Logs the current value on every call and returns it unchanged, so null stays null here,
	 * unlike getDeleted.
	 */
	public Boolean getBlank() {
		log.info("Checking if blank: {}", isBlank);
		return isBlank;
	}

	public void setBlank(Boolean blank) {
		this.isBlank = blank;
	}

	/**
	 * Null-safe view of isDeleted. For example, a document saved without the flag yields false
	 * here but null from getIsDeleted.
	 */
	public Boolean getDeleted() {
		if (isDeleted == null) {
			log.info("isDeleted is null, returning default value: false");
			return false;
		}
		return isDeleted;
	}

	public void setDeleted(Boolean deleted) {
		this.isDeleted = deleted;
	}

	/**
	 * Applies the same null-to-false rule as getDeleted, this time over isEdit, which getIsEdit
	 * returns unchanged.
	 */
	public Boolean getEdit() {
		if (isEdit == null) {
			log.info("isEdit is null, returning default value: false");
			return false;
		}
		return isEdit;
	}

	public void setEdit(Boolean edit) {
		this.isEdit = edit;
	}

	public Integer getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(Integer pageHeight) {
		this.pageHeight = pageHeight;
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public Integer getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(Integer lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	/**
	 * Autoboxes the primitive, so this never returns null.
	 */
	public Boolean getJustify() {
		return justify;
	}

	/**
	 * Auto-unboxing means passing null throws NullPointerException, so callers mapping a nullable
	 * flag must default it before calling.
	 */
	public void setJustify(Boolean justify) {
		this.justify = justify;
	}
}
