/*
 * Builds one shop tab for a theme category: a RecyclerView grid, with an optional header of banner
 * and designer rows and an optional load-more footer. createThemeView picks the item layout and
 * column count from the category type, hands the grid to ShopGridHelper, and chooses one of two
 * adapters. The builtin adapter applies or opens themes on tap, has a long-press edit mode for
 * removal, and reacts to EventHub events. The remote adapter sends taps to the store listing and
 * reacts to page-load events for its category and tag.
 */
package com.allavan.eshop.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.common.SdkEnv;
import com.android.shop.R;
import com.android.theme.internal.data.EventHub;
import com.android.theme.internal.data.PageLoadEvent;
import com.android.theme.internal.data.PageThemes;
import com.android.theme.internal.data.StatTracker;
import com.android.theme.internal.data.Theme;
import com.android.theme.internal.data.ThemeApplier;
import com.android.theme.internal.data.ThemeCategory;
import com.android.theme.internal.data.ThemeConfig;
import com.android.theme.internal.data.ThemeSection;
import com.android.theme.internal.data.ThemeState;
import com.android.theme.internal.data.ThemeStore;
import com.android.theme.internal.image.EventAwareAdapter;
import com.android.theme.internal.image.ImageLoader;
import com.android.theme.internal.image.LoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import org.a.a.h;
import org.recycler.adapter.BaseLoadMoreAdapter;

public class ThemeShopBuilder {
    /**
     * If no section supplies a page, the RecyclerView is returned with no adapter, grid or scroll
     * listener. builtin picks the adapter kind and also suppresses the footer.
     */
    public static View createThemeView(Context context, ViewGroup parent, final ThemeCategory category, boolean builtin) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.shop_theme_tag, parent, false);

        boolean widget = category.type.equals("widget");
        boolean wallpaper = category.type.equals("wallpaper");
        // Widget tabs and builtin tabs both get a top padding of SdkEnv.dp2px(8); other tabs keep
        // the padding from the layout.
        if (widget || builtin) {
            view.setPadding(view.getPaddingLeft(), SdkEnv.dp2px(8), view.getPaddingRight(), view.getPaddingBottom());
        }

        int layout, span;
        // Widget cards use two columns and everything else uses three. span only reaches the
        // GridLayoutManager, not the decoration.
        if (widget) {
            layout = R.layout.shop_theme_widget;
            span = 2;
        } else {
            layout = R.layout.shop_theme_item;
            span = 3;
        }

        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.shop_header_wrapper, null, false);
        PageThemes pageThemes = null;
        // Banner and designer sections become header rows in section order. Any other section
        // supplies the page, and when several do, the last one's first container wins.
        for (ThemeSection section : category.sections) {
            if (section.matchesTag("banners")) {
                header.addView(BannerBuilder.build(context, category.type, header, section));
            } else if (section.matchesTag("designers")) {
                header.addView(DesignerBuilder.build(context, category.type, header, section));
            } else {
                pageThemes = section.containers.get(0).page;
            }
        }

        if (pageThemes != null) {
            ShopGridHelper.applyGrid(context, view, span);

            BaseLoadMoreAdapter<Theme> adapter;
            if (builtin) {
                adapter = createBuiltinAdapter(category.type, context, pageThemes.themes, layout, wallpaper);
            } else {
                adapter = createRemoteAdapter(context, category.type, "commons", pageThemes.themes, layout, wallpaper);
            }
            view.setAdapter(adapter);

            view.addOnScrollListener(new LoadMoreListener(view, pageThemes, adapter));

            // The header is attached only when at least one banner or designer section added a
            // row.
            if (header.getChildCount() > 0) {
                adapter.a(header);
            }

            // Builtin lists never get the footer. Remote lists get it only when they hold four or
            // more themes.
            if (!builtin && pageThemes.themes.size() > 3) {
                adapter.b(inflater.inflate(R.layout.shop_load_more_footer, null, false));
            }
        }

        return view;
    }

    /**
     * The adapter stays registered with EventHub from construction. Events 1 and 2 end edit mode,
     * and event 3 replaces the items for a matching category.
     */
    private static BaseLoadMoreAdapter<Theme> createBuiltinAdapter(String category, Context context, ArrayList<Theme> themes, int layout, final boolean wallpaper) {
        class EventThemeAdapter extends BaseLoadMoreAdapter<Theme> implements EventHub.Receiver {
            /**
             * This flag is shared by all rows. Any long-press sets it, and only events 1 or 2
             * clear it. While it is true, taps do nothing and rows that aren't applied show a
             * remove button.
             */
            private boolean editMode;

            public EventThemeAdapter(Context ctx, List<Theme> items, int layout) {
                super(ctx, items, layout);
                EventHub.register(this, new int[]{1, 2, 3});
            }

            @Override
            public void a(final h holder, int type, int position, final Theme theme) {
                ImageView icon = (ImageView) holder.itemView.findViewById(R.id.shop_icon);
                // A bundled theme shows its raw preview, the others their icon url.
                if (theme.raw) {
                    icon.setImageResource(theme.resId);
                } else {
                    ImageLoader.loadImage(icon, theme.iconUrl);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!editMode) {
                            Context ctx = v.getContext();
                            if (wallpaper) {
                                WallpaperActivity.open(ctx, category, theme);
                            } else {
                                handleClick(ctx, category, theme);
                            }
                        }
                    }

                    // Logs the tap first. A raw theme is then applied through ThemeApplier; any
                    // other theme gets an ANSWER-action intent restricted to the package named by
                    // downloadUrl.
                    private void handleClick(Context ctx, String category, Theme theme) {
                        StatTracker.trackEvent(category, "/应用", theme.getDownloadUrl());
                        if (theme.raw) {
                            if (ThemeApplier.apply(ctx, theme.getDownloadUrl(), true)) {
                                Toast.makeText(ctx, R.string.shop_theme_apply_success, Toast.LENGTH_SHORT).show();
                                // After a successful apply, every row is rebound so that isApplied
                                // is checked again for each theme.
                                ThemeState.reset();
                                EventThemeAdapter.this.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, R.string.shop_theme_apply_fails, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String packageName = theme.downloadUrl;
                            Intent intent = new Intent("android.intent.action.ANSWER");
                            intent.setPackage(packageName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // startActivity throws when nothing in that package handles the
                            // intent, and the exception is only logged.
                            try {
                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Entering edit mode rebinds all rows so that the remove buttons appear.
                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        editMode = true;
                        EventThemeAdapter.this.notifyDataSetChanged();
                        // These flags make the feedback play even when the user or the view has
                        // turned haptics off.
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                        return true;
                    }
                });

                // The applied theme always shows the selected marker and never a remove button,
                // even in edit mode.
                boolean applied = ThemeState.isApplied(theme);
                View shopRemove = holder.itemView.findViewById(R.id.shop_remove);
                if (applied) {
                    holder.itemView.findViewById(R.id.shop_selected).setVisibility(View.VISIBLE);
                    shopRemove.setVisibility(View.GONE);
                } else {
                    holder.itemView.findViewById(R.id.shop_selected).setVisibility(View.GONE);
                    if (editMode) {
                        shopRemove.setVisibility(View.VISIBLE);
                        shopRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A wallpaper is deleted from ThemeStore and dropped from the
                                // themes list the adapter was built with. Any other theme opens
                                // the system uninstall prompt for the package named by
                                // getDownloadUrl, and the list is left unchanged.
                                if (wallpaper) {
                                    ThemeStore.delete(theme);
                                    themes.remove(theme);
                                    EventThemeAdapter.this.notifyDataSetChanged();
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", theme.getDownloadUrl(), ""));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    v.getContext().startActivity(intent);
                                }
                            }
                        });
                    } else {
                        shopRemove.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onEvent(int event, Object... args) {
                boolean result = false;
                if (event == 1) {
                    // Event 1 ends edit mode only when args[0] is the very object returned by d(),
                    // since the comparison is by reference.
                    if (this.editMode && this.d() == args[0]) {
                        this.editMode = false;
                        this.notifyDataSetChanged();
                        result = true;
                    }
                } else if (event == 2) {
                    // Event 2 ends edit mode without checking any argument.
                    if (this.editMode) {
                        this.editMode = false;
                        this.notifyDataSetChanged();
                        result = true;
                    }
                } else if (event == 3) {
                    if (category.equals(args[0])) {
                        this.e().clear();
                        this.e().addAll((List<Theme>)args[1]);
                        this.notifyDataSetChanged();
                        result = true;
                    }
                }
                // Returns true only when the event changed this adapter's state.
                return result;
            }
        }
        return new EventThemeAdapter(context, themes, layout);
    }

    /**
     * category and tag are captured both for matching page-load events and for building the store
     * link.
     */
    private static BaseLoadMoreAdapter<Theme> createRemoteAdapter(Context context, final String category, final String tag, ArrayList<Theme> items, int layout, final boolean wallpaper) {
        return new EventAwareAdapter<Theme>(context, items, layout) {
            @Override
            protected void handleEvent(PageLoadEvent e) {
                // Only page-load events for this category and tag trigger b(). From
                // createThemeView the tag is always "commons".
                if (e.matches(category, tag)) {
                    this.b();
                }
            }

            @Override
            public void a(h holder, int type, int position, final Theme theme) {
                ImageLoader.loadImage((ImageView) holder.itemView.findViewById(R.id.shop_icon), theme.iconUrl);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context ctx = v.getContext();
                        if (wallpaper) {
                            WallpaperActivity.open(ctx, category, theme);
                        } else {
                            StatTracker.trackEvent(category, "/点击", theme.getDownloadUrl());
                            // The second argument joins "theme-shop", the channel, the category
                            // and the tag with hyphens. For example, channel c1 in category theme
                            // gives theme-shop-c1-theme-commons.
                            SdkEnv.openPlayStore(theme.downloadUrl, "theme-shop-" + ThemeConfig.getChannel() + "-" + category + "-" + tag);
                        }
                    }
                });
            }
        };
    }
}
