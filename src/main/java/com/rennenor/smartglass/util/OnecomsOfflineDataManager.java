/*
 * Saves magazine lists to two serialized files on external storage and reads them back: one holds
 * pairs for the tablet layout, the other a flat list for the phone layout. Reads go through a
 * filtered ObjectInputStream that resolves only ArrayList, java.lang classes and classes in
 * PdfInfo's package, plus arrays of these. A failed or absent read returns an empty list. The
 * synchronized methods keep a save and a load on the single instance from interleaving.
 */
package com.rennenor.smartglass.util;

import android.os.Environment;

import com.rennenor.smartglass.model.PdfInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class OnecomsOfflineDataManager {

	private static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/pdfReader/";

	private static OnecomsOfflineDataManager singleInstance = new OnecomsOfflineDataManager();

	private OnecomsOfflineDataManager() {
	}

	public static OnecomsOfflineDataManager getSingleInstance() {
		return singleInstance;
	}

	/**
	 * Counts leading '[' to find array depth, then unwraps object-array names. Example:
	 * "[Lcom.x.model.PdfInfo;" gives depth 1 and element "com.x.model.PdfInfo", which passes the
	 * model-package check. Primitive arrays such as "[I" resolve directly.
	 */
	private static ObjectInputStream openOfflineStream(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int dims = 0;
				while (dims < name.length() && name.charAt(dims) == '[')
					dims++;
				String element = name.substring(dims);
				if (dims > 0) {
					if (element.startsWith("L") && element.endsWith(";"))
						element = element.substring(1, element.length() - 1);
					else
						return super.resolveClass(desc);
				}
				String pdfInfoName = PdfInfo.class.getName();
				String modelPackage = pdfInfoName.substring(0,
						pdfInfoName.lastIndexOf('.') + 1);
				if (element.equals(ArrayList.class.getName())
						|| element.startsWith("java.lang.")
						|| element.startsWith(modelPackage))
					return super.resolveClass(desc);
				// InvalidClassException is an IOException, so the readers below catch it and
				// return an empty list.
				throw new InvalidClassException(name,
						"Unexpected class in offline data");
			}
		};
	}

	/**
	 * Each save overwrites the previous tablet file completely.
	 */
	public synchronized void saveDataAsOfflineForTab(
			ArrayList<PdfInfo[]> pdfInfo) {
		new File(FILE_PATH).mkdirs();
		// The streams are closed even when writing fails.
		try (FileOutputStream fileOut = new FileOutputStream(FILE_PATH + "magazinesForTab.ser");
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
			objectOut.writeObject(pdfInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<PdfInfo[]> getOfflineDataForTab() {
		ArrayList<PdfInfo[]> magazineCache = new ArrayList<PdfInfo[]>(0);
		try (FileInputStream fileIn = new FileInputStream(FILE_PATH + "magazinesForTab.ser");
				ObjectInputStream objectIn = openOfflineStream(fileIn)) {
			magazineCache = (ArrayList<PdfInfo[]>) objectIn.readObject();
			// A file holding a serialized null still yields an empty list, so callers never get
			// null.
			if (magazineCache == null)
				magazineCache = new ArrayList<PdfInfo[]>(0);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return magazineCache;
	}

	public synchronized void saveDataAsOfflineForPhone(
			ArrayList<PdfInfo> pdfInfo) {
		new File(FILE_PATH).mkdirs();
		// The streams are closed even when writing fails.
		try (FileOutputStream fileOut = new FileOutputStream(FILE_PATH + "magazinesForPhone.ser");
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
			objectOut.writeObject(pdfInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<PdfInfo> getOfflineDataForPhone() {
		ArrayList<PdfInfo> magazineCache = new ArrayList<PdfInfo>(0);
		try (FileInputStream fileIn = new FileInputStream(FILE_PATH + "magazinesForPhone.ser");
				ObjectInputStream objectIn = openOfflineStream(fileIn)) {
			magazineCache = (ArrayList<PdfInfo>) objectIn.readObject();
			if (magazineCache == null)
				magazineCache = new ArrayList<PdfInfo>(0);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return magazineCache;
	}
}
