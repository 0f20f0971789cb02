package jiconfont.swing;

import javax.swing.Icon;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;

/** Stand-in for the com.quabelix library's icon helper: a Google Material Design icon by its name. */
public final class IconFactory {

	static {
		IconFontSwing.register(GoogleMaterialDesignIcons.getIconFont());
	}

	public static Icon buildFontIcon(String name) {
		return IconFontSwing.buildIcon(GoogleMaterialDesignIcons.valueOf(name), 16);
	}
}
