/* Stand-in for AndEngine's TMX extension TMXLoader, written from the game's calls: parses a TMX map
 * (XML, inline tilesets, CSV or <tile> layer data, object groups with polylines) with javax.xml DOM.
 * Tileset images are opened lazily (TMXTileSet.load()) relative to the map's folder. */
package org.andengine.extension.tmx;

import android.content.res.AssetManager;
import android.util.Pair;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TMXLoader {
	private final AssetManager mAssetManager;

	/** Images are opened through the AssetManager; with a null AssetManager, from the file system.
	 * Texture options and the buffer manager have no effect here (no GL). */
	public TMXLoader(AssetManager assets, TextureManager textureManager, TextureOptions textureOptions,
			VertexBufferObjectManager vbom) {
		mAssetManager = assets;
	}

	/** Loads an asset path such as "tmx/stage1.tmx"; tileset images resolve against "tmx/". */
	public TMXTiledMap loadFromAsset(String assetPath) throws IOException {
		try (InputStream in = open(assetPath)) {
			int slash = assetPath.lastIndexOf('/');
			return load(in, slash < 0 ? "" : assetPath.substring(0, slash + 1));
		}
	}

	/** Parses a map from a stream; baseDir (ending in '/', or "") is prepended to image sources. */
	public TMXTiledMap load(InputStream in, String baseDir) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("TMX parse failed: " + e.getMessage(), e);
		}
		TMXTiledMap map = new TMXTiledMap(this, baseDir, i(root, "width"), i(root, "height"),
				i(root, "tilewidth"), i(root, "tileheight"));
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			switch (e.getTagName()) {
			case "tileset": map.getTMXTileSets().add(parseTileSet(map, e)); break;
			case "layer": map.getTMXLayers().add(parseLayer(map, e)); break;
			case "objectgroup": map.getTMXObjectGroups().add(parseObjectGroup(e)); break;
			default: break;
			}
		}
		return map;
	}

	private TMXTileSet parseTileSet(TMXTiledMap map, Element e) throws IOException {
		// AndEngine's TMXLoader reads external .tsx tilesets through its TSX loader; this stub
		// rejects any tileset that has a source attribute.
		if (e.hasAttribute("source"))
			throw new IOException("external tilesets (.tsx) are not supported: " + e.getAttribute("source"));
		Element img = child(e, "image");
		if (img == null) throw new IOException("tileset " + e.getAttribute("name") + " has no <image>");
		return new TMXTileSet(map, i(e, "firstgid"), s(e, "name"), i(e, "tilewidth"), i(e, "tileheight"),
				i(e, "spacing"), i(e, "margin"), img.getAttribute("source"), i(img, "width"), i(img, "height"));
	}

	private TMXLayer parseLayer(TMXTiledMap map, Element e) throws IOException {
		int cols = i(e, "width"), rows = i(e, "height");
		int[] gids = new int[cols * rows];
		Element data = child(e, "data");
		if (data != null) {
			String enc = data.getAttribute("encoding");
			int k = 0;
			if (enc.equals("csv")) {
				for (String t : data.getTextContent().split(",")) {
					t = t.trim();
					if (!t.isEmpty() && k < gids.length) gids[k++] = gid(t);
				}
			} else if (enc.isEmpty()) {
				NodeList tiles = data.getElementsByTagName("tile");
				for (int j = 0; j < tiles.getLength() && k < gids.length; j++)
					gids[k++] = gid(((Element) tiles.item(j)).getAttribute("gid"));
			} else {
				// AndEngine's TMXLoader also reads base64 layer data, plain or gzip- or
				// zlib-compressed; this stub takes only csv or per-tile <tile> elements and throws
				// on any other encoding.
				throw new IOException("layer " + e.getAttribute("name") + ": encoding '" + enc + "' not supported (use csv)");
			}
		}
		TMXLayer layer = new TMXLayer(map, s(e, "name"), cols, rows, gids);
		if ("0".equals(e.getAttribute("visible"))) layer.setVisible(false);
		return layer;
	}

	private TMXObjectGroup parseObjectGroup(Element e) {
		TMXObjectGroup g = new TMXObjectGroup(s(e, "name"));
		NodeList objs = e.getElementsByTagName("object");
		for (int j = 0; j < objs.getLength(); j++) {
			Element o = (Element) objs.item(j);
			LinkedList<Pair<Integer, Integer>> poly = new LinkedList<>();
			Element pl = child(o, "polyline");
			if (pl == null) pl = child(o, "polygon");
			if (pl != null) {
				for (String p : pl.getAttribute("points").trim().split("\\s+")) {
					if (p.isEmpty()) continue;
					String[] xy = p.split(",");
					poly.add(new Pair<>(Math.round(Float.parseFloat(xy[0])), Math.round(Float.parseFloat(xy[1]))));
				}
			}
			g.getTMXObjects().add(new TMXObject(s(o, "name"), s(o, "type"), i(o, "x"), i(o, "y"),
					i(o, "width"), i(o, "height"), poly));
		}
		return g;
	}

	InputStream open(String path) throws IOException {
		return mAssetManager != null ? mAssetManager.open(path) : new FileInputStream(path);
	}

	private static Element child(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) return (Element) n;
		return null;
	}

	/** Absent attribute -> null (callers test getType() != null). */
	private static String s(Element e, String a) { return e.hasAttribute(a) ? e.getAttribute(a) : null; }

	/** Absent -> 0; fractional pixel values are rounded. */
	private static int i(Element e, String a) {
		String v = e.getAttribute(a).trim();
		return v.isEmpty() ? 0 : Math.round(Float.parseFloat(v));
	}

	/** A gid without Tiled's flip flags (top three bits); empty -> 0. */
	private static int gid(String v) { return v.isEmpty() ? 0 : (int) (Long.parseLong(v.trim()) & 0x1FFFFFFFL); }
}
