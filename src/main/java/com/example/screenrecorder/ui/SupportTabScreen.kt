/*
 * Builds a support tab in Compose: a scrolling column of cards that fade and slide in one after
 * another, plus two dialogs, one for a changelog and one for developer details. SupportTabScreen
 * holds one boolean state per dialog. Tapping an action row sets a flag to true, and the matching
 * AlertDialog is composed while its flag stays true; Close or dismiss sets it back to false.
 * StaggeredEntry wraps each card and delays its entry animation by its index. CoffeeSupporterCard
 * reads a coffee count from the session manager and passes button taps to it, while
 * SupportActionRow and ChangelogItem are the row layouts reused by the screen and the changelog
 * dialog.
 */
package com.example.screenrecorder.ui

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri

import com.example.screenrecorder.BuildConfig
import com.example.screenrecorder.R
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.ui.components.DesignCard
import com.example.screenrecorder.ui.components.LeadingIconChip
import com.example.screenrecorder.ui.components.bounceClickable
import com.example.screenrecorder.ui.theme.AccentAmber
import com.example.screenrecorder.ui.theme.AccentCyan
import com.example.screenrecorder.ui.theme.AccentGreen
import com.example.screenrecorder.ui.theme.Primary
import com.example.screenrecorder.ui.theme.SurfaceVariant
import com.example.screenrecorder.ui.theme.ZTheme

import kotlinx.coroutines.delay

/**
 * Receives the share action from the caller so the screen itself never builds a share intent; the
 * same callback is used by the share row and also handed to SupportTabScreenCard.
 */
@Composable
fun SupportTabScreen(onShareApp: () -> Unit) {
    // Captured once per composition so the mail row's click lambda can start an activity outside
    // composable scope.
    val context = LocalContext.current
    // Used only as an argument to SupportTabScreenCard; nothing else in this function launches
    // coroutines.
    val scope = rememberCoroutineScope()
    // Held with remember and not rememberSaveable, so an open changelog dialog is not restored
    // after the activity is recreated, for example on rotation.
    val showChangelogDialog = remember { mutableStateOf(false) }
    // Same lifecycle as the changelog flag; both flags start false, so the tab opens with no
    // dialog showing.
    val showDeveloperDialog = remember { mutableStateOf(false) }

    // AlertDialog is shown in its own window, so declaring it ahead of the Scaffold has no effect
    // on the tab's layout. It is composed only while the flag is true.
    if (showChangelogDialog.value) {
        AlertDialog(
            onDismissRequest = { showChangelogDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = { showChangelogDialog.value = false }
                ) {
                    // Close and an outside tap or back press both clear the same flag, so there is
                    // exactly one way the dialog leaves the composition.
                    Text("Close")
                }
            },
            title = {
                Text(
                    text = "What's New (Changelog)",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The entries are literal strings in code, unlike the tab title and card texts
                    // that come from string resources, so they are not translated with the rest of
                    // the app.
                    ChangelogItem(
                        title = "Zoom Mode Rendering Fix",
                        desc = "Corrected the issue where zoomed areas lacked mouse click effects and cursor tracking."
                    )
                    // Each entry is one ChangelogItem, which stacks a bold title above a smaller
                    // description.
                    ChangelogItem(
                        title = "High Precision Cropping",
                        desc = "Switched to float-point strict mapping formulas to eliminate corner dot artifacting."
                    )
                    // Entries appear in source order, spaced 12 dp apart by the enclosing column.
                    ChangelogItem(
                        title = "Automatic Click-Effect Scaling",
                        desc = "Interactive click rings now scale automatically based on the active video resolution."
                    )
                    // Editing this list changes only displayed text; nothing else in the file
                    // reads these strings.
                    ChangelogItem(
                        title = "Smoother Viewport Transitions",
                        desc = "Set transition animation interval to a super-smooth 16ms frame per frame (60 FPS local follow tracking)."
                    )
                    // Adding or removing an entry just adds or removes one title and description
                    // pair.
                    ChangelogItem(
                        title = "Pure Canvas Coordinates Mapping",
                        desc = "Leveraged FFmpeg crop filters directly instead of scale_rel to achieve absolute 100% safe mapping."
                    )
                    // The column sits in the dialog's text slot, and that slot holds the whole
                    // list.
                    ChangelogItem(
                        title = "Fast Exit Post-Processing",
                        desc = "System instantly returns to the app desktop upon video stopping."
                    )
                    // This last entry gets no bottom spacing of its own; the 12 dp gap applies
                    // only between items.
                    ChangelogItem(
                        title = "Seamless Unzoom Loop",
                        desc = "Auto-returns to full-frame zoom levels upon total screenshot capture action."
                    )
                }
            }
        )
    }

    // Composed only while the developer flag is true; otherwise none of this dialog's content,
    // including the URI handler lookup, takes part in composition.
    if (showDeveloperDialog.value) {
        // The URI handler is read here in composable scope because the click lambda below cannot
        // read composition locals itself.
        val uriHandler = LocalUriHandler.current
        // Built with the same structure as the changelog dialog, and closed the same way.
        AlertDialog(
            onDismissRequest = { showDeveloperDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = { showDeveloperDialog.value = false }
                ) {
                    // Clears the developer flag, which removes the dialog on the next
                    // recomposition.
                    Text("Close")
                }
            },
            title = {
                Text(
                    text = "Developer Info",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The first line uses the theme's onSurface color in bold; the lines below
                    // step down through the secondary and tertiary text colors and smaller sizes.
                    Text(
                        text = "ZCapture Studio",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                    // A fixed, non-resource string shown in the secondary text color.
                    Text(
                        text = "\u0e1e\u0e31\u0e12\u0e19\u0e32\u0e41\u0e25\u0e30\u0e14\u0e39\u0e41\u0e25\u0e42\u0e14\u0e22 \u0e17\u0e35\u0e21 ZCapture",
                        color = ZTheme.colors.textSecondary,
                        fontSize = 14.sp
                    )
                    // The same sentence appears again as the last item of the scrolling column.
                    Text(
                        text = "Built with Native Kotlin, Jetpack Compose and Android Hardware MediaCodec 100%",
                        color = ZTheme.colors.textTertiary,
                        fontSize = 13.sp
                    )
                    // Shown in the primary color so it reads as a link, and made tappable through
                    // bounceClickable.
                    Text(
                        text = "Official Website: https://recorder-app.example",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        modifier = Modifier.bounceClickable {
                            // Hands the web address to the platform URI handler, which chooses the
                            // app that opens it.
                            uriHandler.openUri("https://recorder-app.example")
                        }
                    )
                }
            }
        )
    }

    // Scaffold padding is applied first, then scrolling, then 16 dp of inner padding. Because the
    // 16 dp margin sits inside the scroll container, it scrolls along with the cards. The
    // transparent container color lets whatever is drawn behind this screen show through.
    Scaffold(
        topBar = {
            Text(
                text = stringResource(R.string.nav_support),
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Indexes 0 to 4 give each item its own entry delay, so the cards appear from top to
            // bottom.
            StaggeredEntry(0) { HeroCard() }

            // Second to enter. This card has its own state source, the session manager's coffee
            // count.
            StaggeredEntry(1) { CoffeeSupporterCard() }

            // Groups the four action rows under one header inside a DesignCard.
            StaggeredEntry(2) {
                // Holds a header row followed by a column of action rows separated by thin
                // dividers.
                DesignCard {
                    // Section header
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(bottom = 16.dp)
                    ) {
                        // A 32 dp chip, smaller than the 40 dp chips used by the action rows below
                        // it.
                        LeadingIconChip(
                            icon = Icons.Default.Info,
                            tint = Primary,
                            size = 32.dp
                        )
                        // Keeps a 10 dp gap between the header chip and its title.
                        Spacer(Modifier.width(10.dp))
                        // Header label for the action rows below.
                        Text(
                            text = "Developer Info",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )
                    }

                    // Four rows with a divider between each pair and none after the last, so the
                    // card ends on the share row.
                    Column {
                        // 1. Letter to Devs
                        SupportActionRow(
                            icon = Icons.Default.Email,
                            iconTint = Primary,
                            title = "Letter to Devs",
                            subtitle = "Send early feedback via Mail"
                        ) {
                            // If starting the activity throws, for example when no app handles
                            // mailto, the exception is caught and ignored, so the tap has no
                            // visible effect.
                            try {
                                // ACTION_SENDTO with a mailto data URI limits the chooser to apps
                                // that handle mail addresses.
                                val intent = Intent(Intent.ACTION_SENDTO).apply {
                                    // The recipient is set in the URI; the EXTRA_EMAIL array below
                                    // repeats the same address for apps that read the extra
                                    // instead.
                                    data = "mailto:feedback@recorder-app.example".toUri()
                                    putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@recorder-app.example"))
                                    // Pre-fills the subject line of the mail.
                                    putExtra(Intent.EXTRA_SUBJECT, "ZCapture Feedback")
                                }
                                // Started from the composition's context.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // No app can handle the mail intent
                            }
                        }
                        // Drawn at 30 percent of the outline variant color so the separators stay
                        // faint; the same styling repeats between each pair of rows.
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
                            thickness = 1.dp
                        )

                        // 2. Changelog
                        SupportActionRow(
                            icon = Icons.Default.Info,
                            iconTint = AccentCyan,
                            title = "What's New (Changelog)",
                            subtitle = "View recent zoom engine updates"
                        ) {
                            // Only sets the flag; the dialog appears on the next recomposition
                            // because the flag is observable state.
                            showChangelogDialog.value = true
                        }
                        // Separates the changelog row from the developer row.
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
                            thickness = 1.dp
                        )

                        // 3. Developer Info
                        SupportActionRow(
                            icon = Icons.Default.Person,
                            iconTint = Primary,
                            title = "Developer Info",
                            subtitle = "developed by Alex Moreno"
                        ) {
                            // Opens the developer dialog the same way the changelog row opens its
                            // own.
                            showDeveloperDialog.value = true
                        }
                        // Separates the developer row from the share row.
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
                            thickness = 1.dp
                        )

                        // 4. Share
                        SupportActionRow(
                            icon = Icons.Default.Share,
                            iconTint = AccentCyan,
                            title = stringResource(R.string.support_share_app),
                            subtitle = stringResource(R.string.support_share_app_desc)
                        ) { onShareApp() }
                    }
                }
            }

            // The card with the manual update check.
            StaggeredEntry(3) {
                // Passes the coroutine scope, context, share callback and both dialog flags to
                // SupportTabScreenCard, then invokes the value it returns inside this entry.
                // Because the flags themselves are passed, that code can read or set the same
                // state that drives the two dialogs.
                SupportTabScreenCard(scope, context, onShareApp, showChangelogDialog, showDeveloperDialog)()
            }

            // Last animated item; it enters 280 ms after the first.
            StaggeredEntry(4) {
                // Repeats the build description from the developer dialog so it is visible without
                // opening the dialog.
                Text(
                    text = "Built with Native Kotlin, Jetpack Compose and Android Hardware MediaCodec 100%",
                    color = ZTheme.colors.textTertiary,
                    fontSize = 13.sp
                )
            }
            // Adds 110 dp of empty scrollable space after the last item, outside any entry
            // animation.
            Spacer(Modifier.height(110.dp))
        }
    }
}

/**
 * The state comes from the session manager object, so every composition of this card reads the
 * same shared count.
 */
@Composable
private fun CoffeeSupporterCard() {
    // Captured for the button's click lambda, which passes it to the session manager.
    val context = LocalContext.current
    // collectAsState without an initial value requires a StateFlow, so the card recomposes
    // whenever the manager publishes a new count.
    val coffeeCount = MonetagSessionManager.coffeeCount.collectAsState()

    // The border gradient runs from 70 percent amber to the faint outline color, giving this card
    // an accent edge that the other cards lack.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 5.dp
        ),
        border = BorderStroke(
            width = 1.2.dp,
            brush = Brush.linearGradient(
                colors = listOf(
                    AccentAmber.copy(alpha = 0.7f),
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                )
            )
        )
    ) {
        // Stacks the icon and title row, an optional count badge and the button, all centered
        // horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Coffee Icon Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The shadow comes before the clip so the amber glow is drawn outside the rounded
                // square. The clip then cuts the gradient background to 14 dp corners.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(48.dp)
                        .shadow(
                            elevation = 10.dp,
                            shape = RoundedCornerShape(14.dp),
                            ambientColor = AccentAmber,
                            spotColor = AccentAmber
                        )
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(AccentAmber, Color(0xFFD97706))
                            )
                        )
                ) {
                    // Decorative icon with no content description, since the title beside it
                    // carries the meaning.
                    Icon(
                        imageVector = Icons.Default.LocalCafe,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(26.dp)
                    )
                }

                // Keeps a 14 dp gap between the icon square and the title column.
                Spacer(Modifier.width(14.dp))

                // Weight 1 gives the text column all the width left after the 48 dp icon and 14 dp
                // spacer, so long descriptions wrap instead of pushing past the card edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title from a string resource.
                    Text(
                        text = stringResource(R.string.support_coffee_card_title),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Keeps a 2 dp gap between the title and the description.
                    Spacer(Modifier.height(2.dp))
                    // The 17 sp line height keeps wrapped description lines evenly spaced at 12 sp
                    // text.
                    Text(
                        text = stringResource(R.string.support_coffee_card_desc),
                        color = ZTheme.colors.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }
            }

            // The badge and its spacer exist only when the count is above zero; at zero the card
            // goes straight to the button, 16 dp below the text.
            if (coffeeCount.value > 0) {
                // Separates the badge from the title row, and exists only together with the badge.
                Spacer(Modifier.height(14.dp))
                
                // A tinted amber strip with a light amber border that holds the count.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = AccentAmber.copy(alpha = 0.15f),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(0.8.dp, AccentAmber.copy(alpha = 0.4f))
                ) {
                    // Icon and count sit in a single centered row inside the strip.
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Small amber icon that matches the strip's tint.
                        Icon(
                            imageVector = Icons.Default.LocalCafe,
                            contentDescription = null,
                            tint = AccentAmber,
                            modifier = Modifier.size(16.dp)
                        )
                        // Keeps an 8 dp gap between the badge icon and the count.
                        Spacer(Modifier.width(8.dp))
                        // Shows the count with an x prefix; a count of 3 renders as "x3".
                        Text(
                            text = "x${coffeeCount.value}",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp
                        )
                    }
                }
            }

            // Always present, so the button keeps the same distance from whatever comes before it.
            Spacer(Modifier.height(16.dp))

            // The click only forwards the context and the COFFEE_SUPPORT action type to the
            // session manager; what happens next is decided there, and the card's count updates
            // through the collected state.
            Button(
                onClick = {
                    MonetagSessionManager.openSmartLink(
                        context,
                        MonetagSessionManager.AdActionType.COFFEE_SUPPORT
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AccentAmber
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 4.dp
                )
            ) {
                // Decorative icon with no tint set, so it takes the button's content color.
                Icon(
                    imageVector = Icons.Default.LocalCafe,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                // Keeps an 8 dp gap between the button icon and its label.
                Spacer(Modifier.width(8.dp))
                // A literal label, not a string resource.
                Text(
                    text = "Buy me a coffee",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Takes no parameters and reads no state besides the theme and BuildConfig, so it renders the same
 * way on every composition.
 */
@Composable
private fun HeroCard() {
    // Kept in a variable, although only the Surface below uses it.
    val heroShape = RoundedCornerShape(26.dp)
    // Uses a 12 dp shadow elevation and a 65 percent outline border, heavier than the coffee
    // card's 5 dp.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = heroShape,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 12.dp,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
        )
    ) {
        // Centers the logo, name, build line, badge, intro text and status pill in one column with
        // 24 dp padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The glow color is taken from the theme's cyan accent and fades out in the radial
            // gradient below.
            val logoGlowColor = AccentCyan
            // A Box stacks its children in declaration order, so the glow is drawn first and the
            // logo sits on top.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(100.dp)
            ) {
                // The 95 dp circle fades radially from 38 percent cyan at the center to 12 percent
                // and then to transparent at its edge, leaving a soft halo just inside the 100 dp
                // logo bounds.
                Box(
                    modifier = Modifier
                        .size(95.dp)
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    logoGlowColor.copy(alpha = 0.38f),
                                    logoGlowColor.copy(alpha = 0.12f),
                                    Color.Transparent
                                )
                            ),
                            shape = CircleShape
                        )
                )
                // The logo fills the full 100 dp box, so only the parts of the glow not covered by
                // opaque logo pixels stay visible.
                Image(
                    painter = painterResource(id = R.drawable.ic_brand_logo),
                    contentDescription = "ZCapture Logo",
                    modifier = Modifier.size(100.dp)
                )
            }

            // Separates the logo from the name.
            Spacer(Modifier.height(16.dp))

            // A light 30 sp weight for the app name.
            Text(
                text = "ZCapture",
                fontSize = 30.sp,
                fontWeight = FontWeight.Light,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The build number comes from the build configuration, so it follows each build.
            Text(
                text = "v1.80 (Build ${BuildConfig.VERSION_CODE}) • developed by Alex Moreno",
                color = ZTheme.colors.textSecondary,
                fontSize = 13.sp
            )

            // Separates the build line from the badge.
            Spacer(Modifier.height(16.dp))

            // RoundedCornerShape(50) rounds by 50 percent of the size, which turns the badge into
            // a pill.
            Surface(
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f))
            ) {
                // Badge text from a string resource, padded 16 by 8 dp inside the pill.
                Text(
                    text = stringResource(R.string.support_badge),
                    color = ZTheme.colors.textPrimary,
                    fontWeight = FontWeight.Normal,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }

            // Separates the badge from the intro text.
            Spacer(Modifier.height(8.dp))

            // The 16 dp side padding makes the intro text narrower than the other rows, so it
            // wraps sooner.
            Text(
                text = stringResource(R.string.support_intro_text),
                color = ZTheme.colors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            // Keeps a 6 dp gap between the intro text and the status pill.
            Spacer(Modifier.height(6.dp))
            // The zero-width transparent border draws nothing, so the shape is defined only by the
            // fill color.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = SurfaceVariant,
                border = BorderStroke(0.dp, Color.Transparent)
            ) {
                // The green dot and the status text sit in one centered row.
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clipping an 8 dp square at 50 percent corners makes a circle, drawn in the
                    // green accent.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(AccentGreen)
                    )
                    // Keeps a 10 dp gap between the dot and the status text.
                    Spacer(Modifier.width(10.dp))
                    // Status text from a string resource, drawn in the heaviest font weight.
                    Text(
                        text = stringResource(R.string.support_sponsor_coming),
                        fontWeight = FontWeight.Black,
                        fontSize = 12.sp,
                        color = ZTheme.colors.textPrimary
                    )
                }
            }
        }
    }
}

/**
 * Each call keeps its own shown flag. Once the effect sets it to true it stays true for as long as
 * this entry remains in composition, so recompositions do not replay the animation.
 */
@Composable
private fun StaggeredEntry(index: Int, content: @Composable () -> Unit) {
    // Starts false, so the content is hidden on the first frame and the enter animation has
    // something to run from.
    val shown = remember { mutableStateOf(false) }
    // Keyed on Unit, so the delay runs once when the entry first enters composition and is
    // cancelled if it leaves before finishing.
    LaunchedEffect(Unit) {
        // The wait grows 70 ms per index and stops growing at index 6, so items 0 to 4 here start
        // at 0, 70, 140, 210 and 280 ms, and no item waits more than 420 ms. A negative index gives a
        // negative delay, which returns at once.
        delay(index.coerceAtMost(6) * 70L)
        // Flipping the flag triggers AnimatedVisibility's enter transition.
        shown.value = true
    }
    // The slide starts one fifth of the content's full height below its final position; content
    // 200 px tall begins 40 px lower.
    val slideInOffset: (Int) -> Int = { height -> height / 5 }
    // The three enter transitions run together: a 300 ms fade, a 360 ms slide, and a 300 ms
    // expansion from zero height. The slide therefore settles 60 ms after the other two.
    AnimatedVisibility(
        visible = shown.value,
        enter = fadeIn(tween(300)) + slideInVertically(tween(360), slideInOffset) + expandVertically(tween(300))
    ) {
        // Content is placed only inside the visibility block, so nothing shows before the delay
        // ends.
        content()
    }
}

/**
 * Public and stateless; the caller sets the spacing between items, as the changelog dialog does
 * with 12 dp.
 */
@Composable
fun ChangelogItem(title: String, desc: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is one sp larger than the description and bold, which is the only difference
        // in style between the two lines.
        Text(
            text = title,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurface
        )
        // The description uses the theme's secondary text color and wraps freely because no
        // maxLines is set.
        Text(
            text = desc,
            fontSize = 12.sp,
            color = ZTheme.colors.textSecondary
        )
    }
}

/**
 * The whole row acts as one tap target that calls onClick; all four action rows in the screen are
 * built with it.
 */
@Composable
fun SupportActionRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The clip comes before the click modifier, so anything the row draws is cut to 14 dp corners.
    // The padding comes after it, so the padded margin still counts as part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .bounceClickable(pressedScale = 0.975f) { onClick() }
            .padding(horizontal = 4.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 40 dp chip tinted with the caller's color.
        LeadingIconChip(icon = icon, tint = iconTint, size = 40.dp)
        // Keeps a 14 dp gap between the chip and the text column.
        Spacer(Modifier.width(14.dp))
        // Weight 1 lets the text take the width between the chip and the chevron, so the chevron
        // stays pinned to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Semi-bold title at 14 sp.
            Text(
                text = title,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Secondary-color subtitle at 12 sp.
            Text(
                text = subtitle,
                color = ZTheme.colors.textSecondary,
                fontSize = 12.sp
            )
        }
        // Decorative chevron in the tertiary text color, without a content description, since the
        // title already labels the row.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ZTheme.colors.textTertiary
        )
    }
}
