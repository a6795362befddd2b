/*
 * Plain bean for one catalogue magazine. ResponseParser fills it from the products list and marks
 * it downloaded when a saved file exists, and MyImageLoader stores its cover. Every field is a
 * java.lang type or a primitive, so Java serialization can save and restore it.
 */
package com.rennenor.smartglass.model;

import java.io.Serializable;

/**
 * One magazine of the catalogue. It is saved as offline data, so its fields keep to java.lang
 * types.
 */
public class PdfInfo implements Serializable {

	/**
	 * A fixed id lets saved offline data be read back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String productId;
	private String identifier;
	private String name;
	private String modifiedDate;
	private String price;
	/**
	 * ResponseParser stores the full URL here, with SERVER_URL already prefixed.
	 */
	private String pdfFileServerPath;
	private String imageServerPath;
	// Base64 of the cover; "" when the server has none, null until it is fetched.
	private String imageString;
	/**
	 * The local file path, set when a downloaded copy is found.
	 */
	private String absolutePath;
	private boolean noImage;
	private boolean downloaded;
	private boolean isLandscape;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * A null or empty price counts as free; otherwise it is parsed, so "0.00" is free and "1.99"
	 * is paid. A non-numeric price throws NumberFormatException.
	 */
	public boolean isFree() {
		return price == null || price.equals("") || Double.parseDouble(price) == 0;
	}

	public String getPdfFileServerPath() {
		return pdfFileServerPath;
	}

	public void setPdfFileServerPath(String pdfFileServerPath) {
		this.pdfFileServerPath = pdfFileServerPath;
	}

	public String getImageServerPath() {
		return imageServerPath;
	}

	public void setImageServerPath(String imageServerPath) {
		this.imageServerPath = imageServerPath;
	}

	public String getImageString() {
		return imageString;
	}

	public void setImageString(String imageString) {
		this.imageString = imageString;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public boolean isNoImage() {
		return noImage;
	}

	public void setNoImage(boolean noImage) {
		this.noImage = noImage;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	/**
	 * Shorthand for setIsDownloaded(true), which ResponseParser calls when it finds the file on
	 * disk.
	 */
	public void setIsDownloaded() {
		setIsDownloaded(true);
	}

	public void setIsDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean getIsLandscape() {
		return isLandscape;
	}

	public void setIsLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}
}
