/*
 * Loads a products XML document and a pages XML document once, at construction, and answers
 * lookups over them: categories, products, pages, options and the page-level defaults on Pages
 * elements. Content files are found by relative path under "payload/", in the app's files
 * directory first and then in bundled assets, though some listing and reading methods look in
 * assets only. Images are decoded with BitmapFactory; a size-aware overload picks among
 * "<base>_<w>x<h>" variants by filename before decoding. The parse helpers turn attributes of a
 * page or product node into colors, paths, URLs, percents, an orientation and a list of child
 * entries.
 */
package com.alvatec.pocketpush;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Payload {

	/**
	 * AUTO is what parseOrientation returns when pageOrientLock is absent or is neither "portrait"
	 * nor "landscape".
	 */
	public enum Orientation {
		PORTRAIT, LANDSCAPE, AUTO
	};
    /**
     * One entry produced by parseChildren: the page it opens, plus the title, image path and page
     * data shown for it. mSummary is not set anywhere in this class.
     */
    public static class Child {		
    	public String mPageName;
    	public String mPageData;
    	public String mTitle;
    	public String mSummary;
		public String mImage;
    	
    	public Child(String pageName) {
    		mPageName = pageName;
    	}
    	
    	public void setImage(String image) {
    		mImage = image;
    	}
    	
    	public void setPageData(String pageData) {
    		mPageData = pageData;
    	}
    	
    	public void setSummary(String summary) {
    		mSummary = summary;
    	}
    	
    	public void setTitle(String title) {
    		mTitle = title;
    	}
    }	
	/**
	 * Filled once in the constructor from the category attributes of announcements_list pages,
	 * then only read by isHandledAnnouncementCategory.
	 */
	private Set<String> mHandledAnnouncementCategories;
	private final PocketPushApp mApp;

	private final Document mPagesDocument;	
	private final Document mProductsDocument;

	public Payload(PocketPushApp app) {
		mApp = app;
		
		// Either document may end up null if its file is missing or fails to parse; every lookup
		// below checks for that and returns null or an empty list.
		mProductsDocument = readDocument("products/products.xml");

		// tablets prefer their own page layout, falling back to the common one
		Document pagesDocument = null;
		Device device = new Device(app);
		if (device.isTablet())
			pagesDocument = readDocument("pages/pagesTablet.xml");		
		if (pagesDocument == null)		
			pagesDocument = readDocument("pages/pages.xml");
		mPagesDocument = pagesDocument;

		// This must run after mPagesDocument is assigned, because getPagesByType and getPageNode
		// read that field.
		mHandledAnnouncementCategories = new HashSet<String>();
		for (String pageName : getPagesByType("announcements_list")) {
			String category = ParseXML.getAttribute(getPageNode(pageName), "category");
			if (category != null)
				mHandledAnnouncementCategories.add(category);
		}
	}
	
    /**
     * Returns null when the file cannot be found or parsed; parse errors are logged. The stream
     * opened here is always closed here.
     */
    public Document readDocument(String name) {
    	Document document = null;
    	InputStream inputStream = locateFileStream(name);
    	if (inputStream != null) {
    		try {
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            // refuse external entities where the parser supports it
	            try {
	            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            } catch (Exception fe) { }
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            document = db.parse(inputStream);	        
	        } catch (Exception e) {	        	
	        	mApp.logError("Payload.readDocument", e);
	        } finally {
	        	try { inputStream.close(); } catch (Exception ee) { }
	        }
    	}
        return document;
    }
	
	/**
	 * Each ".." segment drops itself and the segment just before it, working from the end:
	 * "a/b/../c.png" becomes "a/c.png". Paths without ".." are returned unchanged.
	 */
	private String normalizeFilename(String filename) {
		if (filename.contains("..")) {				
			String[] parts = filename.split("/");
			filename = "";
			for (int i=parts.length-1; i>=0; i--) {
				if (parts[i].equals("..")) {
					i--;
					continue;
				}
				if (filename.equals(""))
					filename = parts[i];
				else
					filename = parts[i] + "/" + filename;						
			}	
		}
		return filename;
	}
	
	/**
	 * Recursively logs the asset tree. At level 0 the children are listed by bare name; at deeper
	 * levels each child is joined to its parent path with "/".
	 */
	private void displayFiles(AssetManager mgr, String path, int level) {		  

		  mApp.logDebug("Payload.displayFiles", path);
		  try {
		    String list[] = mgr.list(path);
		    mApp.logDebug("Payload.displayFiles", "L" + level + ": list:" + Arrays.asList(list));
		    if (list != null) {
		      for (int i = 0; i < list.length; ++i) {
		    	  if (level >= 1) {
		    		  displayFiles(mgr, path + "/" + list[i], level + 1);
		    	  } else {
		    		  displayFiles(mgr, list[i], level + 1);
		    	  }
		      }
		    }
		  } catch (IOException e) {
			  mApp.logError("Payload.displayFiles", e);
		  }
	}
	
	/**
	 * The caller owns the returned stream and must close it. Returns null when the file exists in
	 * neither place; that case is logged at debug level.
	 */
	public InputStream locateFileStream(String filename) {		
		
		if (filename == null)
			return null;
		
		String normalizedFilename = normalizeFilename(filename);			
	    InputStream inputStream = null;
		// files stored under the app's files directory take precedence over bundled assets
		try {
			inputStream = new FileInputStream(mApp.getFilesDir().getAbsolutePath() + "/payload/" + normalizedFilename);
		} catch (Exception e) {
		}
		if (inputStream == null) {
	  	    try {
	  			inputStream = mApp.getAssets().open("payload/" + normalizedFilename);
	  	    } catch (Exception e) {		  	    	
	  	    }							
		}
		if (inputStream == null)							
			mApp.logDebug("Payload.locateFileStream", "failed " + normalizedFilename);

		return inputStream;
	}
	
	/**
	 * Reads from bundled assets only, so a file placed in the files directory is not seen here.
	 * Each line gets a trailing "\n", including the last one. A read error partway through returns
	 * whatever was read so far.
	 */
	public String readFile(String filename) {
		
		if (filename == null)
			return null;

		String normalizedFilename = normalizeFilename(filename);			
	    InputStream inputStream = null;
  	    try {
  			inputStream = mApp.getAssets().open("payload/" + normalizedFilename);
  	    } catch (Exception e) {							
  	    }
  	    if (inputStream == null) {
  	    	return null;
  	    }
  	    // No charset is given, so the platform default charset decodes the bytes.
  	    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
  	    StringBuilder s = new StringBuilder();
  	    try {
  	      String line;
  	      while ((line = r.readLine()) != null) {
  	        s.append(line);
  	        s.append("\n");

  	      }
  	    } catch (Exception e) {							
  	    }
  	    try {
  	      // closing the reader closes the asset stream too
  	      r.close();
  	    } catch (Exception e) {
  	    }
  	    return s.toString();
	}
	
	/**
	 * Lists bundled assets only. For "pages/img/banner.png", base is "banner", ext is "png" and
	 * the directory is "pages/img"; any file in it that starts with "banner" and ends with "png"
	 * matches, with the directory prefixed.
	 */
	List<String> getFilesFromTemplate(String nameTemplate) {
		
		List<String> files = new ArrayList<String>();
		int slash = nameTemplate.lastIndexOf("/");
		int dot = nameTemplate.lastIndexOf(".");
		String ext = nameTemplate.substring(dot + 1);
		String base = nameTemplate.substring(slash + 1, dot);
		String filename = normalizeFilename(nameTemplate);
		File f = new File(filename);		
		String dirname = f.getParent();
		String[] list = null;
		try {
			list = mApp.getAssets().list("payload/" + dirname);
		} catch (Exception e) {}
		if (list != null) {
		  for (int i = 0; i < list.length; ++i) {
			  String file = list[i];
			  if (file.startsWith(base) && file.endsWith(ext))
				  files.add(dirname + "/" + file);
		  }
		}
		// The sort is lexicographic, so "banner_10.png" comes before "banner_2.png".
		Collections.sort(files);

		mApp.logDebug("Payload.getFilesFromTemplate", "template=" + nameTemplate);
		for (String file : files)
			mApp.logDebug("Payload.getFilesFromTemplate", "  " + file);
		return files;
	}
	
	/**
	 * Decodes only the header, so no pixel memory is allocated. A file that cannot be found gives
	 * a 0x0 rect.
	 */
	Rect getImageSize(String name) {
		int width = 0;
		int height = 0;				
		InputStream is = locateFileStream(name);
		if (is != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				width = options.outWidth;
				height = options.outHeight;
			} catch (Exception e) {
				mApp.logError("Payload.getImage", e);					
			}
			try { is.close(); } catch (Exception e) {}
		}		
		return new Rect(0, 0, width, height);
	}
	
	/**
	 * Same header-only decode as the file overload, applied to a packaged resource. Density
	 * scaling is left at BitmapFactory's default here.
	 */
	Rect getImageSize(Resources resources, int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resourceId, options);
		int width = options.outWidth;
		int height = options.outHeight;
		return new Rect(0, 0, width, height);
	}

	/**
	 * The intermediate bitmap, when it differs, is recycled, so only the returned bitmap may be used. Sizes
	 * truncate, so 301x200 at 0.5 gives 150x100. The scale must leave both sides at least one
	 * pixel, or createScaledBitmap throws.
	 */
	Bitmap getImageScaled(String name, float scale) {		
		Bitmap scaledImage = null;
		Bitmap unscaledImage = getImage(name);
		int width = (int) (unscaledImage.getWidth() * scale);
		int height = (int) (unscaledImage.getHeight() * scale);
		scaledImage = Bitmap.createScaledBitmap(unscaledImage, width, height, true);
		// at the same size createScaledBitmap returns the source itself
		if (scaledImage != unscaledImage)
			unscaledImage.recycle();
		return scaledImage;
	}

	/**
	 * inScaled is false, so the scale applies to the resource's stored pixel size rather than to a
	 * density-adjusted size.
	 */
	Bitmap getImageScaled(Resources resources, int resourceId, float scale) {		
		Bitmap scaledImage = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;
		Bitmap unscaledImage = BitmapFactory.decodeResource(resources, resourceId, options);
		int width = (int) (unscaledImage.getWidth() * scale);
		int height = (int) (unscaledImage.getHeight() * scale);
		scaledImage = Bitmap.createScaledBitmap(unscaledImage, width, height, true);
		// at the same size createScaledBitmap returns the source itself
		if (scaledImage != unscaledImage)
			unscaledImage.recycle();
		return scaledImage;
	}

	/**
	 * When the file is missing or cannot be decoded, the bundled missing_icon drawable is returned
	 * instead. The result can still be null if that decode also fails.
	 */
	Bitmap getImage(String name) {
		Bitmap b = null;				
		InputStream is = locateFileStream(name);
		if (is != null) {
			Rect outPadding = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				b = BitmapFactory.decodeStream(is, outPadding, options);
			} catch (Exception e) {
				mApp.logError("Payload.getImage", e);					
			}
			try { is.close(); } catch (Exception e) {}
		}
		if (b == null) {
			try {
				mApp.logDebug("Payload.getImage", "using missing_icon for " + name);						
				b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.missing_icon);
			} catch (Exception ee) {}
		}				
		return b;
	}
	
	/**
	 * Picks the variant to load from files named "<base>_<w>x<h>.<ext>" in the same asset
	 * directory. Variants at least as large as the request on both sides beat smaller ones. Within
	 * the same group, the one whose aspect ratio is closest to the requested ratio wins, and the
	 * first one wins a tie. If nothing matches, or anything fails, the name is loaded as given.
	 */
	Bitmap getImage(String name, float width, float height) {
		
		mApp.logDebug("Payload.getImage", name + " request=" + (int) width + "x" + (int) height);
		float requestRatio = width / height;
		
		try {
			float bestRatio = 0;
			String bestFilename = null;
			boolean bestIsTooSmall = true;
  		    AssetManager mgr = mApp.getAssets();		  
			int slash = name.lastIndexOf("/");
			int dot = name.lastIndexOf(".");
			// The "_" means the plain file "icon.png" is never a candidate; only suffixed variants
			// such as "icon_400x200.png" are.
			String base = name.substring(slash + 1, dot) + "_";
			String filename = normalizeFilename(name);
			File f = new File(filename);		
			String dirname = f.getParent();
			String[] list = mgr.list("payload/" + dirname);
			int baseLen = base.length();
			// variants are named <base>_<width>x<height>.<ext>
			for (int i = 0; i < list.length; i++) {
				// A name that does not fit the <w>x<h> pattern throws while being parsed and is
				// skipped by this catch.
				try {
					String file = list[i];
					if (file.startsWith(base)) {
						String dimensions = file.substring(baseLen);
						int x = dimensions.lastIndexOf("x");
						int period = dimensions.lastIndexOf(".");
						if (x != -1) {
							float w = Integer.parseInt(dimensions.substring(0, x));
							float h = Integer.parseInt(dimensions.substring(x + 1, period));		
							boolean isTooSmall = (w < width || h < height);
							float ratio = w / h;
							// Traced for a 200x100 request (ratio 2): icon_100x50 is taken first
							// as too small. Then icon_300x300 replaces it as the first variant
							// large enough. Then icon_400x200 replaces that, because |2-2| <
							// |2-1|.
							if (bestIsTooSmall && !isTooSmall) {
								bestIsTooSmall = false;
								bestRatio = ratio;
								bestFilename = file;
							} else if (!bestIsTooSmall && isTooSmall) {
								// never trade a large enough image for a too small one
							} else if (Math.abs(requestRatio - ratio) < Math.abs(requestRatio - bestRatio)) {
								bestIsTooSmall = isTooSmall;
								bestRatio = ratio;
								bestFilename = file;
							}
						}
					}
				} catch (Exception ee) {}
			}
			if (bestFilename != null) {
				name = dirname + "/" + bestFilename;
				mApp.logDebug("Payload.getImage", "best image=" + name);
			}
		} catch (Exception e) {}

		// The chosen variant was found by listing assets, but getImage still checks the files
		// directory first.
		return getImage(name);
	}
	
	/**
	 * Returns the text of every Category child of every Categories element, in document order,
	 * keeping duplicates.
	 */
	public List<String> getCategories() {
		List<String> categories = new ArrayList<String>();
		if (mProductsDocument != null) {
			NodeList nodes = mProductsDocument.getElementsByTagName("Categories");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					for (Node categoryNode : ParseXML.getChildren(nodes.item(i), "Category")) {
						String category = ParseXML.getData(categoryNode);
						if (category != null)
							categories.add(category);
					}
				}
			}
		}
		return categories;
	}	

	public String getCategoryImage(String name) {
		Node node = getCategoryNode(name);		
		String imageFile = ParseXML.getAttribute(node, "imageFile");
		// The prefix is added only to a non-empty value; an empty attribute is returned as the
		// empty string.
		if (imageFile != null && imageFile.length() != 0)
			imageFile = "products/pp_categories/" + imageFile;
		return imageFile;
	}
	
	/**
	 * Returns the first Category whose text equals name, across all Categories elements.
	 */
	public Node getCategoryNode(String name) {
		if (mProductsDocument != null) {
			NodeList nodes = mProductsDocument.getElementsByTagName("Categories");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					for (Node categoryNode : ParseXML.getChildren(nodes.item(i), "Category")) {
						String category = ParseXML.getData(categoryNode);
						if (category == null)
							continue;
						if (category.equals(name))
							return categoryNode;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the value from the first Pages element that carries the attribute, even if later
	 * Pages elements also carry it.
	 */
	private String getGlobalPageAttribute(String attributeName) {
		if (mPagesDocument != null) {
			NodeList nodes = mPagesDocument.getElementsByTagName("Pages");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					String page = ParseXML.getAttribute(nodes.item(i), attributeName);
					if (page != null)
						return page;
				}
			}
		}
		return null;
	}
	
	public String getGlobalAnnouncementPage() {
		return getGlobalPageAttribute("announcementPage");
	}
	
	public String getGlobalCouponPage() {		
		return getGlobalPageAttribute("couponPage");
	}
	
	/**
	 * Scans every Page element in the document, wherever it sits, and returns the pageName of the
	 * first one with type coupons_list. That may be null if the page has no pageName.
	 */
	public String getGlobalCouponsListPage() {	
		if (mPagesDocument != null) {
			NodeList pagesNodes = mPagesDocument.getElementsByTagName("Page");
			if (pagesNodes != null) {
				int len = pagesNodes.getLength();
				for (int i=0; i<len; i++) {
					String pageType = ParseXML.getAttribute(pagesNodes.item(i), "pageType");
					if (pageType != null && pageType.equals("coupons_list"))
						return ParseXML.getAttribute(pagesNodes.item(i), "pageName");
				}
			}
		}
		return null;
	}
	
	public String getGlobalEventPage() {
		return getGlobalPageAttribute("eventPage");
	}
	
	public String getGlobalFreqCouponPage() {
		return getGlobalPageAttribute("freqCouponPage");
	}
	
	/**
	 * Works in two passes: it takes the group name from the first Pages element that has
	 * globalOptionsGroup, then returns the first OptionsGroup anywhere whose groupName matches.
	 * The second pass only runs when the document exists, because the name stays null otherwise.
	 */
	public Node getGlobalOptionsGroupNode() {
		String globalOptionsGroupName = null;
		if (mPagesDocument != null) {
			NodeList nodes = mPagesDocument.getElementsByTagName("Pages");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					String optionsGroupName = ParseXML.getAttribute(nodes.item(i), "globalOptionsGroup");
					if (optionsGroupName != null) {
						globalOptionsGroupName = optionsGroupName;
						break;
					}
				}
			}
		}		
		if (globalOptionsGroupName != null) {			
			NodeList nodes = mPagesDocument.getElementsByTagName("OptionsGroup");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					Node node = nodes.item(i);
					String name = ParseXML.getAttribute(node, "groupName");
					if (name != null && name.equals(globalOptionsGroupName))
						return node;
				}
			}
		}		
		return null;
	}	
	
	/**
	 * Returns the first Option in the pages document whose optionName equals name. A null name
	 * returns null.
	 */
	Node getOptionNode(String name) {
		if (name != null && mPagesDocument != null) {			
			NodeList nodes = mPagesDocument.getElementsByTagName("Option");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					Node node = nodes.item(i);					
					String nameAttribute = ParseXML.getAttribute(node, "optionName");
					if (nameAttribute != null && nameAttribute.equals(name))
						return node;	
				}
			}			
		}
		return null;
	}
	
	/**
	 * Page names come back in document order; pages without a pageName are left out.
	 */
	List<String> getPagesByType(String type) {
		List<String> pages = new ArrayList<String>();
		if (mPagesDocument != null) {
			NodeList nodes = mPagesDocument.getElementsByTagName("Pages");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					for (Node pageNode : ParseXML.getChildren(nodes.item(i), "Page")) {
						String pageName  = ParseXML.getAttribute(pageNode, "pageName");
						String pageType  = ParseXML.getAttribute(pageNode, "pageType");
						if (pageName != null && pageType != null && pageType.equals(type)) {
							pages.add(pageName);
						}
					}
				}
			}
		}		
		return pages;
	}

	String getPageType(String name) {
		Node pageNode = getPageNode(name);
		return ParseXML.getAttribute(pageNode, "pageType");
	}

	/**
	 * Returns the first matching Page, so a repeated pageName hides the later ones.
	 */
	Node getPageNode(String requestedPage) {
		if (mPagesDocument != null) {
			if (requestedPage == null)
				return null;
			NodeList nodes = mPagesDocument.getElementsByTagName("Pages");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					for (Node pageNode : ParseXML.getChildren(nodes.item(i), "Page")) {
						String pageName	 = ParseXML.getAttribute(pageNode, "pageName");
						if (pageName != null && pageName.equals(requestedPage))
							return pageNode;
					}
				}
			}		
		}
		return null;
	}
	
	/**
	 * Every Product element in the document counts, whatever its parent.
	 */
	public List<String> getProducts() {
		List<String> products = new ArrayList<String>();
		if (mProductsDocument != null) {
			NodeList nodes = mProductsDocument.getElementsByTagName("Product");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					String name = ParseXML.getAttribute(nodes.item(i), "productName");
					if (name != null)
						products.add(name);
				}
			}
		}
		return products;
	}
	
	Node getProductNode(String requestedProduct) {
		if (mProductsDocument != null) {							
			NodeList nodes = mProductsDocument.getElementsByTagName("Product");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					Node node = nodes.item(i);
					String name = ParseXML.getAttribute(node, "productName");
					if (name != null && name.equals(requestedProduct))
						return node;
				}
			}
		}
		return null;
	}	
	
	/**
	 * A product that lists the requested category twice is added twice.
	 */
	public List<String> getProductsInCategory(String requestedCategory) {
		List<String> products = new ArrayList<String>();
		if (mProductsDocument != null) {		
			NodeList nodes = mProductsDocument.getElementsByTagName("Product");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {
					Node productNode = nodes.item(i);
					String productName = ParseXML.getAttribute(productNode, "productName");
					if (productName != null) {
						for (Node categoryNode : ParseXML.getChildren(productNode, "Category")) {
							String category = ParseXML.getData(categoryNode);
							if (category != null) {
								if (category.equals(requestedCategory))
									products.add(productName);
							}
						}
					}
				}
			}
		}
		return products;
	}
	
	/**
	 * Returns null, not an empty list, when no Spec is marked isBrief. Each item is formatted
	 * "specName : text", so a missing name or text appears as "null".
	 */
	public List<String> getProductSummaryText(Node productNode) {
		List<String> summaryItems = null;
		for (Node specNode : ParseXML.getChildren(productNode, "Spec")) {
			boolean isBrief = ParseXML.getAttribute(specNode, "isBrief", false);					
			if (isBrief) {
				String specName = ParseXML.getAttribute(specNode, "specName");
				String specData = ParseXML.getData(specNode);
				if (summaryItems == null)
					summaryItems = new ArrayList<String>();
				summaryItems.add(specName + " : " + specData);
			}
		}
		return summaryItems;
	}
	
	public String getRootPage() {
		if (mPagesDocument != null) {
			NodeList nodes = mPagesDocument.getElementsByTagName("Pages");
			if (nodes != null) {
				int len = nodes.getLength();
				for (int i=0; i<len; i++) {					
					String name = ParseXML.getAttribute(nodes.item(i), "rootPage");
					if (name != null)
						return name;
				}
			}
		}
		return null;
	}
	
	/**
	 * Only categories taken from announcements_list pages at construction are handled. Null is
	 * never handled.
	 */
	public boolean isHandledAnnouncementCategory(String category) {
		if (category == null)
			return false;
		return mHandledAnnouncementCategories.contains(category);
	}
	
	//
	// PARSE HELPERS
	//

	public int parseColor(Node pageNode, String attributeName, int defaultValue) {
		// Expects ten characters with RGBA in the last eight; the first two characters are
		// ignored. The alpha pair is moved to the front for Color.parseColor, so "0x336699FF"
		// becomes "#FF336699". Any other length, or digits parseColor rejects, gives defaultValue.
		int result = defaultValue;
		String color = ParseXML.getAttribute(pageNode, attributeName);				
		if (color != null && color.length() == 10) { //assumes RGBA formatted color string
			color = "#" + color.substring(8, 10) + color.substring(2, 8);
			try { result = Color.parseColor(color); } catch (Exception e) {}
		}
		return result;
	}
	
	/**
	 * The prefix is applied only when both the attribute and the prefix are present; a missing
	 * attribute stays null.
	 */
	public String parseFilename(Node pageNode, String attributeName, String prefix) {
		String filename = ParseXML.getAttribute(pageNode, attributeName);				
		if (filename != null && prefix != null)
			filename = prefix + filename;
		return filename;
	}
	
	public String parseString(Node pageNode, String attributeName) {
		return ParseXML.getAttribute(pageNode, attributeName);
	}

	public float parseFontSize(Node pageNode, String attributeName, float defaultValue) {				
		return ParseXML.getAttribute(pageNode, attributeName, defaultValue);				
	}
	
	public float parseDouble(Node pageNode, String attributeName, float defaultValue) {				
		return ParseXML.getAttribute(pageNode, attributeName, defaultValue);				
	}	
	
	/**
	 * The directory is "products/" plus productDirName, else productName, else nothing. The file
	 * is the imageName of the first Image that has a "Main" ImageTag and an imageName. Returns
	 * null if no such image exists.
	 */
	public String parseMainImage(Node productNode) {
		String filename = null;
		String imageTagName = "Main";				
		String productDirName  = ParseXML.getAttribute(productNode, "productDirName");
		String productName  = ParseXML.getAttribute(productNode, "productName");				
		String productImageDir = "products/";
		if (productDirName != null)
			productImageDir += productDirName + "/";
		else if (productName != null)
			productImageDir += productName + "/";
		else //backup, don't bother with crash, fallback position
			productImageDir += "";
		for (Node imageNode : ParseXML.getChildren(productNode, "Image")) {
			for (Node imageTagNode : ParseXML.getChildren(imageNode, "ImageTag")) {
				String imageTag = ParseXML.getData(imageTagNode);
				if (imageTag != null && imageTag.equals(imageTagName)) {
					String name = ParseXML.getAttribute(imageNode, "imageName");
					if (name != null){
						filename = productImageDir + name;
						break;
					}
				}
			}
			if (filename != null)
				break;
		}				
		return filename;			
	}
	
	public Orientation parseOrientation(Node pageNode) {
		String pageOrient = ParseXML.getAttribute(pageNode, "pageOrientLock");
		if (pageOrient != null) {			
			if (pageOrient.equals("portrait"))
				return Orientation.PORTRAIT;
			else if (pageOrient.equals("landscape"))
				return Orientation.LANDSCAPE;					
		}
		return Orientation.AUTO;
	}
	
	/**
	 * Values outside 0..1 fall back to defaultValue; defaultValue itself is not range-checked.
	 */
	public float parsePercent(Node pageNode, String attributeName, float defaultValue) {		
		float percent = ParseXML.getAttribute(pageNode, attributeName, defaultValue);				
		if (percent < 0 || percent > 1)
			percent = defaultValue;
		return percent;
	}	
	
	/**
	 * The product is truncated, so 0.333 of 100 gives 33.
	 */
	public int parsePercent(Node pageNode, String attributeName, float defaultValue, int maxValue) {		
		float percent = parsePercent(pageNode, attributeName, defaultValue);		
		return (int) (percent * maxValue);
	}
	
	/**
	 * Always builds an asset URL, so a file in the files directory is not used here. Returns null
	 * when the attribute is absent.
	 */
	public String parseURLFile(Node pageNode, String attributeName, String prefix) {
		String url = null;
		String filename = ParseXML.getAttribute(pageNode, attributeName);
		if (filename != null) {
			if (prefix != null)
				filename = prefix + filename;
			url = "file:///android_asset/payload/" + filename;				
		}		
		return url;	
	}
	
	/**
	 * Child pages with an unknown name or no pageType are skipped. A productsByCategory page
	 * expands to one Child per category, with the category as title and page data. Any other page
	 * gives one Child titled from itemTitle with its itemImage under "pages/".
	 */
	public List<Child> parseChildren(Node rootNode) {
		
		List<Child> children = new ArrayList<Child>();				
		for (Node childNode : ParseXML.getChildren(rootNode, "ChildPage")) {
			String childPageName = ParseXML.getData(childNode);
			Node pageNode = getPageNode(childPageName);
			if (pageNode != null) {
				String pageType = getPageType(childPageName);
				if (pageType != null) {
					if (pageType.equals("productsByCategory_flow") || pageType.equals("productsByCategory_list")) {							
						// without listed categories the page covers all of them
						List<Node> categoryNodes = ParseXML.getChildren(pageNode, "Category");
						List<String> categories;
						if (categoryNodes.isEmpty()) {
							// Falls back to getCategories when the page lists no Category
							// elements.
							categories = getCategories();
						} else {
							categories = new ArrayList<String>();
							for (Node categoryNode : categoryNodes) {							
								String category = ParseXML.getData(categoryNode);
								if (category != null)
									categories.add(category);				
							}
						}
						for (String category : categories) {																												
							Child child = new Child(childPageName);
							children.add(child);
							child.setPageData(category);
							child.setTitle(category);
							// The image path comes from that category's imageFile in the products
							// document, via getCategoryImage.
							child.setImage(getCategoryImage(category));
						}
					} else {
						Child child = new Child(childPageName);
						children.add(child);							
						pageNode = getPageNode(childPageName);							
						child.setImage(parseFilename(pageNode, "itemImage", "pages/"));
						child.setTitle(ParseXML.getAttribute(pageNode, "itemTitle"));
					}
				}
			}
		}		
		return children;
	}	
}
