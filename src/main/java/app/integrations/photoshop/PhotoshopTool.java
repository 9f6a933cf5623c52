/*
 * Keeps a fixed catalogue of Photoshop toolbar tools, each pairing the id Photoshop's scripting
 * uses with a display name, built once by the static block. Each call to group records one toolbar
 * slot: its tools go into the id map, the ordered list and a group list of their own, in the order
 * written. Lookups then run over that shared static state. getNextToolInGroup cycles through a
 * tool's slot and getToolPrettyNameFromId turns an id into its display name, and both hand back
 * the id itself for a tool not in the catalogue.
 */
package app.integrations.photoshop;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A tool of Photoshop's toolbar, known by the string id Photoshop's scripting gives it
 * ({@code typeIDToStringID} of the tool class). Tools that share a slot of the toolbar form a group.
 */
public class PhotoshopTool {

	/** The tools by their Photoshop id. */
	public static final LinkedHashMap<String, PhotoshopTool> tools = new LinkedHashMap<>();
	/** The tools in toolbar order. */
	public static final ArrayList<PhotoshopTool> toolsList = new ArrayList<>();

	/**
	 * One list per toolbar slot, in toolbar order, each holding its tools in the order they cycle
	 * through; only getNextToolInGroup reads it.
	 */
	private static final ArrayList<ArrayList<PhotoshopTool>> groups = new ArrayList<>();

	static {
		// This block must stay below the three collection fields, because static initialisers run
		// in text order and placed above them group would find the collections still null.
		group(new String[][] { { "moveTool", "Move Tool" }, { "artboardTool", "Artboard Tool" } });
		group(new String[][] { { "marqueeRectTool", "Rectangular Marquee Tool" },
				{ "marqueeEllipTool", "Elliptical Marquee Tool" },
				{ "marqueeSingleRowTool", "Single Row Marquee Tool" },
				{ "marqueeSingleColumnTool", "Single Column Marquee Tool" } });
		group(new String[][] { { "lassoTool", "Lasso Tool" }, { "polySelTool", "Polygonal Lasso Tool" },
				{ "magneticLassoTool", "Magnetic Lasso Tool" } });
		group(new String[][] { { "magicLassoTool", "Object Selection Tool" },
				{ "quickSelectTool", "Quick Selection Tool" }, { "magicWandTool", "Magic Wand Tool" } });
		group(new String[][] { { "cropTool", "Crop Tool" }, { "perspectiveCropTool", "Perspective Crop Tool" },
				{ "sliceTool", "Slice Tool" }, { "sliceSelectTool", "Slice Select Tool" } });
		group(new String[][] { { "framedGroupTool", "Frame Tool" } });
		group(new String[][] { { "eyedropperTool", "Eyedropper Tool" },
				{ "3DMaterialSelectTool", "3D Material Eyedropper Tool" },
				{ "colorSamplerTool", "Color Sampler Tool" }, { "rulerTool", "Ruler Tool" },
				{ "textAnnotTool", "Note Tool" }, { "countTool", "Count Tool" } });
		group(new String[][] { { "spotHealingBrushTool", "Spot Healing Brush Tool" },
				{ "magicStampTool", "Healing Brush Tool" }, { "patchSelection", "Patch Tool" },
				{ "recomposeSelection", "Content-Aware Move Tool" }, { "redEyeTool", "Red Eye Tool" } });
		group(new String[][] { { "paintbrushTool", "Brush Tool" }, { "pencilTool", "Pencil Tool" },
				{ "colorReplacementBrushTool", "Color Replacement Tool" }, { "wetBrushTool", "Mixer Brush Tool" } });
		group(new String[][] { { "cloneStampTool", "Clone Stamp Tool" },
				{ "patternStampTool", "Pattern Stamp Tool" } });
		group(new String[][] { { "historyBrushTool", "History Brush Tool" },
				{ "artBrushTool", "Art History Brush Tool" } });
		group(new String[][] { { "eraserTool", "Eraser Tool" }, { "backgroundEraserTool", "Background Eraser Tool" },
				{ "magicEraserTool", "Magic Eraser Tool" } });
		group(new String[][] { { "gradientTool", "Gradient Tool" }, { "bucketTool", "Paint Bucket Tool" },
				{ "3DMaterialDropTool", "3D Material Drop Tool" } });
		group(new String[][] { { "blurTool", "Blur Tool" }, { "sharpenTool", "Sharpen Tool" },
				{ "smudgeTool", "Smudge Tool" } });
		group(new String[][] { { "dodgeTool", "Dodge Tool" }, { "burnInTool", "Burn Tool" },
				{ "saturationTool", "Sponge Tool" } });
		group(new String[][] { { "penTool", "Pen Tool" }, { "freeformPenTool", "Freeform Pen Tool" },
				{ "curvaturePenTool", "Curvature Pen Tool" }, { "addKnotTool", "Add Anchor Point Tool" },
				{ "deleteKnotTool", "Delete Anchor Point Tool" }, { "convertKnotTool", "Convert Point Tool" } });
		group(new String[][] { { "typeCreateOrEditTool", "Horizontal Type Tool" },
				{ "typeVerticalCreateOrEditTool", "Vertical Type Tool" },
				{ "typeVerticalCreateMaskTool", "Vertical Type Mask Tool" },
				{ "typeCreateMaskTool", "Horizontal Type Mask Tool" } });
		group(new String[][] { { "pathComponentSelectTool", "Path Selection Tool" },
				{ "directSelectTool", "Direct Selection Tool" } });
		group(new String[][] { { "rectangleTool", "Rectangle Tool" },
				{ "roundedRectangleTool", "Rounded Rectangle Tool" }, { "ellipseTool", "Ellipse Tool" },
				{ "polygonTool", "Polygon Tool" }, { "lineTool", "Line Tool" },
				{ "customShapeTool", "Custom Shape Tool" } });
		group(new String[][] { { "handTool", "Hand Tool" }, { "rotateTool", "Rotate View Tool" } });
		group(new String[][] { { "zoomTool", "Zoom Tool" } });
	}

	/**
	 * Creates the tools of one slot and registers each in all three collections, so the id map,
	 * the flat list and the groups share the same objects.
	 */
	private static void group(String[][] members) {
		ArrayList<PhotoshopTool> group = new ArrayList<>();
		for (String[] member : members) {
			PhotoshopTool tool = new PhotoshopTool(member[0], member[1]);
			group.add(tool);
			// Should an id repeat, the map keeps the later tool while the flat list and the group
			// keep both.
			tools.put(tool.getId(), tool);
			toolsList.add(tool);
		}
		groups.add(group);
	}

	private final String id;
	private final String prettyName;

	private PhotoshopTool(String id, String prettyName) {
		this.id = id;
		this.prettyName = prettyName;
	}

	/**
	 * @return the id Photoshop's scripting knows the tool by
	 */
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		// The display name is the tool's text wherever it is turned into a string, as
		// getToolPrettyNameFromId does.
		return prettyName;
	}

	/**
	 * @return the id of the tool after the given one in its toolbar group (the first after the last); the
	 *         given id when the tool is not known
	 */
	public static String getNextToolInGroup(String toolId) {
		// Searches the groups in order and wraps with the modulo. In the lasso slot of three,
		// lassoTool (0) gives polySelTool (1), and magneticLassoTool (2) gives (2 + 1) % 3 = 0,
		// which is lassoTool. A slot with one tool, such as zoomTool, gives (0 + 1) % 1 = 0, the
		// tool itself.
		for (ArrayList<PhotoshopTool> group : groups) {
			for (int i = 0; i < group.size(); i++) {
				if (group.get(i).getId().equals(toolId)) {
					return group.get((i + 1) % group.size()).getId();
				}
			}
		}
		// An unknown id, including null, falls through every group and comes back unchanged.
		return toolId;
	}

	/**
	 * @return the name of the tool with that id, or the id itself when the tool is not known
	 */
	public static String getToolPrettyNameFromId(String toolId) {
		// An id missing from the map yields null here, so the id itself is shown in place of a
		// name.
		PhotoshopTool tool = tools.get(toolId);
		return tool == null ? toolId : tool.toString();
	}
}
