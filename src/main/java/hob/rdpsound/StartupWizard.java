/*
 * Drives a multi-page startup dialog over eleven SessionController pages taken from a
 * RemoteSupport definition, showing one page at a time in a content panel under the page's index
 * string. The Back, Next, Retry, Finish and Cancel buttons, the Enter binding and the error dialog
 * all funnel into handleCommand, which moves through advance, goBack and rewind. Each move asks
 * the pages through loadSettings whether they take part, and visited indexes are kept in history
 * for going back. Pages report progress through setStep, whose states are posted to the UI event
 * queue and come back through accept into handleState, which toggles buttons or triggers
 * navigation. fireStep posts a high-bit token, and handleState drops every state that reaches the
 * queue ahead of that token.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import hob.task.TimerJob;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import hob.hltc.RdpConstants;

class StartupWizard implements hob.ui.NodePredicate, app.io.ActionCallback,
        hob.task.JobHandler, SessionCallback, ActionListener {
    /**
     * Gets begin when the wizard is cancelled or a page fails, and end when abort runs with a
     * dialog set.
     */
    private final ChannelFactory2 callbacks;
    /**
     * Shows the error dialogs raised through reportError; the selection it returns picks the next
     * command.
     */
    private final RdpSession2 owner;

    /**
     * Nonzero while handleState waits for the token fireStep last posted; states arriving before
     * that token are discarded.
     */
    private int pendingToken;
    /**
     * Counter OR'd with the high bit to build each token, so tokens never equal an ordinary state;
     * sequence 5 gives 0x80000005.
     */
    private int tokenSeq;

    /**
     * Pages in fixed order; a page's index here is also the name under which it is attached to the
     * content panel.
     */
    private SessionController[] steps;
    private int stepCount;

    private RdpSettings2 app;
    private RemoteSupport definition;

    /**
     * Indexes of visited pages, newest last, with historySize entries valid; it has one slot per
     * page.
     */
    private int[] history;
    private int historySize;

    /**
     * Index of the shown page, or -1 when none is shown.
     */
    private int current;
    private int state;
    /**
     * Equals current only after fireStep(3), otherwise -1; passed as the last loadSettings
     * argument when searching forward and in rewind.
     */
    private int marker;
    /**
     * Set by state 4; while true, the next advance stays on the page and hides Next and Finish
     * instead of moving on.
     */
    private boolean suppressed;

    /**
     * Content panel the pages attach to; its text is set to the index string of the page being
     * shown.
     */
    private hob.ui.ValueComponent panel;
    private hob.ui.TextLabel backButton;
    private hob.ui.TextLabel nextButton;
    private hob.ui.TextLabel finishButton;
    private hob.ui.TextLabel retryButton;
    private hob.ui.TextLabel cancelButton;

    /**
     * Dialog given to start; stop disables it and abort enables it again.
     */
    private hob.ui.ValueComponent dialog;

    /**
     * Handle of the display timer; wake and handle clear it, and a null value makes the timer
     * callback do nothing.
     */
    private Object pendingRequest;
    /**
     * True once abort has run with a dialog set; stop resets it.
     */
    private boolean aborted;

    /**
     * Gathers the definition's eleven pages in a fixed order, which becomes the wizard's page
     * order, and probes them with loadSettings before building the wizard.
     */
    public static StartupWizard create(RdpSettings2 settings,
            RemoteSupport definition,
            hob.ui.ValueComponent components,
            ChannelFactory2 callbacks,
            RdpSession2 owner) {
        int i;
        SessionController[] steps;

        steps = new SessionController[11];
        i = 0;

        steps[i++] = definition.getScrollPanel();
        steps[i++] = definition.getMenuPanel();
        steps[i++] = definition.getToolPanel();
        steps[i++] = definition.getButtonPanel();
        steps[i++] = definition.getDialogPanel();
        steps[i++] = definition.getTextPanel();
        steps[i++] = definition.getListPanel();
        steps[i++] = definition.getHeaderPanel();
        steps[i++] = definition.getFooterPanel();
        steps[i++] = definition.getStatusPanel();
        steps[i++] = definition.getSidePanel();

        // stops at the first step that accepts the settings
        for (i = 0; i < steps.length; ++i) {
            if (steps[i]
                    .loadSettings(settings, true, 1, i, -1)) {
                break;
            }
        }

        return new StartupWizard(steps, settings, definition, components,
                callbacks, owner);
    }

    /**
     * Builds the banner cell from a configuration string that is split on commas into a parameter
     * map, then reads image, insets, alignment, minimum size and background color from it.
     */
    static hob.ui.TitledComponent createImagePanel(
            hob.ui.ValueComponent container,
            Object location,
            String configuration,
            String defaultImage,
            Insets defaultInsets) {
        hob.ui.TitledComponent cell;
        String image;
        app.io.PropertyMap parameters;
        int alignment;
        Insets insets;
        Dimension minimumSize;
        int backgroundColor;
        hob.a.widgets.ImagePanel view;
        String imageAlignment;

        parameters = new app.io.PropertyMap(8);

        CoreUtils.applyKeyValues(CoreUtils.split(configuration, ','),
                parameters, 2);

        image = parameters.get("url");

        // Without a url, the default image and insets are used and nine-grid scaling is forced;
        // with a url, the insets come from ng.top, ng.left, ng.bottom and ng.right, each 0 when
        // absent.
        if (image == null) {
            image = defaultImage;
            insets = defaultInsets;

            parameters.put("scale", "ninegrid");
        } else {
            insets = new Insets(parameters.getInt("ng.top", 0),
                    parameters.getInt("ng.left", 0),
                    parameters.getInt("ng.bottom", 0),
                    parameters.getInt("ng.right", 0));
        }

        // Horizontal flags: left 1, center 4, right 2, and any other value falls back to 1.
        imageAlignment = parameters.getOrDefault("align.h", "left");

        if (imageAlignment.equals("left")) {
            alignment = 1;
        } else if (imageAlignment.equals("center")) {
            alignment = 4;
        } else if (imageAlignment.equals("right")) {
            alignment = 2;
        } else {
            alignment = 1;
        }

        // Vertical flags are OR'd in: top 8, center 32, bottom 16, otherwise 8. The default "left"
        // matches none of these and so gives top. Horizontal center with vertical bottom yields 4
        // | 16 = 20.
        imageAlignment = parameters.getOrDefault("align.v", "left");

        if (imageAlignment.equals("top")) {
            alignment |= 8;
        } else if (imageAlignment.equals("center")) {
            alignment |= 32;
        } else if (imageAlignment.equals("bottom")) {
            alignment |= 16;
        } else {
            alignment |= 8;
        }

        minimumSize = new Dimension(parameters.getInt("min.width", 0),
                parameters.getInt("min.height", 0));

        // Nine-grid scaling uses the factory overload that takes insets; any other scale places
        // the image without them.
        if (parameters.equalsValue("scale", "ninegrid")) {
            cell = container.getFactory().createField(container, location,
                    image, insets, alignment, minimumSize);
        } else {
            cell = container.getFactory().createField(container, location, image,
                    alignment, minimumSize);
        }

        // -1 means no background color; any other value makes the view opaque and keeps only the
        // low 24 bits as RGB, so an alpha byte is dropped.
        backgroundColor = parameters.getInt("bgcolor", -1);

        if (backgroundColor != -1) {
            view = (hob.a.widgets.ImagePanel) cell.getValue();

            view.setOpaque(true);
            view.setBackground(new Color(backgroundColor & 0xffffff));
        }

        return cell;
    }

    /**
     * Lays out the content panel in the center, the banner to the north, and a south bar holding
     * Help and About icons on the west and the five navigation buttons in the center. Each
     * control's action command reaches handleCommand through actionPerformed.
     */
    private StartupWizard(SessionController[] steps,
            RdpSettings2 settings,
            RemoteSupport definition,
            hob.ui.ValueComponent components,
            ChannelFactory2 callbacks,
            RdpSession2 owner) {
        hob.ui.ValueComponent container;
        hob.ui.TextLabel button;
        hob.ui.ValueComponent panel;
        hob.ui.ValueComponent bar;
        hob.ui.WidgetFactory factory;

        factory = components.getFactory();
        container = definition.transform(components, null,
                factory.readValue(5, 5));

        /*
         * general
         */
        this.steps = steps;
        stepCount = steps.length;

        app = settings;
        this.definition = definition;

        this.callbacks = callbacks;
        this.owner = owner;

        /*
         * user interface
         */
        panel = factory.createContainer(container, "Center",
                factory.createDefault());
        // Binds the enter key to the "E" command, which presses Finish or Next, whichever is
        // enabled.
        container.addEntry(1,
                factory.readCell(10, 0),
                "wizard.enter");

        container.bindAction("wizard.enter", this, "E");

        this.panel = panel;

        // The banner configuration comes from the STARTDIALOGBANNER setting, with the bundled
        // image and RdpConstants.insets used when it names no url.
        createImagePanel(factory.createContainer(container, "North",
                factory.readDefault(), factory.getSelectionValue()),
                "Center",
                settings.getOrDefault("STARTDIALOGBANNER", ""),
                "/hob/hltc/jwtbanner.jpg", RdpConstants.insets);

        bar = factory.createContainer(container, "South",
                factory.readValue(10, 0));

        panel = factory.createContainer(bar, "West",
                factory.readValue(2, 0));
        button = factory.createTextField(panel, "West",
                "/hob/hltc/help2.raw");

        button.setActionCommand("H");
        button.addActionListener(this);

        button = factory.createTextField(panel, "East",
                "/hob/hltc/about.raw");

        button.setActionCommand("A");
        button.addActionListener(this);

        bar = factory.createContainer(bar, "Center", 5, 18);

        // One slot per page, enough for history when each page is entered once.
        history = new int[steps.length];

        button = factory.createButton(bar, null,
                RdpConstants.BACK_LABEL);
        button.setActionCommand("B");
        button.addActionListener(this);
        backButton = button;

        button = factory.createButton(bar, null,
                RdpConstants.NEXT_LABEL);
        button.setActionCommand("N");
        button.addActionListener(this);
        nextButton = button;

        button = factory.createButton(bar, null,
                RdpConstants.RETRY_LABEL);
        button.setActionCommand("R");
        retryButton = button;
        button.addActionListener(this);

        button = factory.createButton(bar, null,
                RdpConstants.FINISH_LABEL);
        button.setActionCommand("F");
        button.addActionListener(this);
        finishButton = button;

        button = factory.createButton(bar, null,
                RdpConstants.CANCEL_LABEL);
        button.addActionListener(this);
        button.setActionCommand("C");
        cancelButton = button;

        /*
         * controllers
         */
        for (int i = 0; i < steps.length; ++i) {
            SessionController step = steps[i];

            if (step.loadSettings(app, true, 0, i, -1)) {
                step.attach(this.panel, Integer.toString(i), settings);
                container.validate();
            }
        }
    }

    /**
     * Start wizard.
     * 
     * @param panel the dialog hosting the wizard
     * @param delay the delay for the display timer, a negative value
     *            schedules no timer
     */
    public synchronized void start(hob.ui.ValueComponent panel, int delay) {
        dialog = panel;
        // With current at -1, advance(1) skips storing a previous page and searches from page 0.
        current = -1;
        marker = -1;
        historySize = 0;

        advance(1);

        // The display timer is scheduled only when a dialog is given that is not yet visible and
        // delay is non-negative; handle later posts state 12 through flush.
        if (panel != null && !panel.isVisible() && delay >= 0) {
            pendingRequest = hob.task.JobTimer.getInstance().schedule(delay,
                    1, this, null);
        }
    }

    /**
     * Detaches from the dialog: disables it, selects row 8 if it is a tree, and clears dialog, so
     * abort does nothing until start supplies a new one.
     */
    public synchronized void stop() {
        hob.ui.BaseComponent button;

        button = dialog;

        if (button != null) {
            button.setEnabled(false);

            if (button instanceof hob.ui.TreeComponent) {
                ((hob.ui.TreeComponent) button).selectRow(8);
            }
        }

        dialog = null;
        aborted = false;
    }

    /**
     * Reset wizard.
     */
    public void close() {
        // Passing a null dialog resets the position without scheduling the display timer.
        start(null, 2);
    }

    /**
     * Null when current is -1 or past the last page; callers take that to mean no page is shown.
     */
    private SessionController currentStep() {
        if (current >= 0 && current < steps.length) {
            return steps[current];
        } else {
            return null;
        }
    }

    /**
     * Tells the current page about a transition through checkStatus and returns its answer; goBack
     * and rewind stay on the page when it returns 1. It then posts a fresh token and makes
     * handleState wait for it. With no page shown, it returns 0 and posts nothing.
     */
    private int fireStep(int state) {
        int action;
        SessionController step;

        step = currentStep();

        marker = -1;

        if (step != null) {
            if (state == 3) {
                marker = current;
            }

            action = step.checkStatus(app, state);

            pendingToken = tokenSeq | 0x80000000;

            tokenSeq++;

            setStep(pendingToken);

            return action;
        } else {
            return 0;
        }
    }

    /**
     * True if any page after current accepts loadSettings with argument 1 and the marker;
     * handleState uses this to show Next.
     */
    private boolean hasNextStep() {
        int i;
        SessionController[] steps;
        RdpSettings2 settings;

        i = current + 1;
        steps = this.steps;
        settings = app;

        while (i < stepCount) {
            if (steps[i].loadSettings(settings, true, 1,
                    i, marker)) {
                return true;
            }

            ++i;
        }

        return false;
    }

    /**
     * Checks only the pages between current and the last page, both excluded; Finish is allowed
     * unless one of them accepts loadSettings with argument 4. With 11 pages and current 8, only
     * page 9 is checked; with current 9 or 10, the loop is empty and the result is true.
     */
    private boolean canFinish() {
        int i;
        int last;
        SessionController[] steps;
        RdpSettings2 settings;

        i = current + 1;
        last = stepCount - 1;
        steps = this.steps;
        settings = app;

        while (i < last) {
            if (steps[i].loadSettings(settings, true,
                    4, i, marker)) {
                return false;
            }

            ++i;
        }

        return true;
    }

    private boolean hasPreviousStep() {
        int i;
        int index;
        SessionController[] steps;
        RdpSettings2 settings;

        // Starts at historySize - 2 because the newest history entry is the page now shown.
        i = historySize - 2;

        steps = this.steps;
        settings = app;

        while (i >= 0) {
            index = history[i];

            if (steps[index].loadSettings(settings, true,
                    2, index, -1)) {
                return true;
            }

            --i;
        }

        return false;
    }

    /**
     * Lets the page fill itself in through writeDefaults. Any failure that rethrowIfThreadDeath
     * lets through is logged, shown in an error frame with a Close button, and then ends the
     * wizard the way Cancel does.
     */
    private void runStep(SessionController step) {
        String text;
        hob.ui.TreeContainer parent;

        suppressed = false;

        try {
            step.writeDefaults(this, definition);

        } catch (Throwable problem) {
            CoreUtils.rethrowIfThreadDeath(problem);

            /*
             * update user interface
             */
            app.reportErrorWithCause("startup wizard - unexpected failure",
                    problem);

            text = RdpSession.formatMessage(RdpConstants.UNEXPECTED_FAILURE_TEXT,
                    8197,
                    problem);

            parent = hob.ui.WidgetFactory.findContainer(this.panel);
            parent.getFactory().createFrameFromText(parent, 3,
                    RdpConstants.ERROR_TITLE, text,
                    new String[] { RdpConstants.CLOSE_LABEL }, 0).getCount();

            // Resets the failed page, then, under the monitor, fires state 5 and calls begin, the
            // same sequence the C command runs.
            stopCurrentStep();

            synchronized (this) {
                fireStep(5);

                callbacks.begin();
            }
        }
    }

    /**
     * Returns to the newest earlier history entry that still accepts loadSettings with argument 2,
     * popping history as it goes. Returns true when the page vetoes through fireStep(2) or when a
     * page is shown, and false when no earlier entry remains.
     */
    private boolean goBack() {
        boolean direction;
        int index;
        SessionController step;
        hob.ui.ValueComponent panel;
        boolean present;

        direction = current >= 0 && current <= steps.length;

        if (direction) {
            if (fireStep(2) == 1) {
                return true;
            }
        }

        // Pops the shown page; the new top of history is the target.
        --historySize;

        if (historySize <= 0) {
            return false;
        }

        index = history[historySize - 1];
        step = steps[index];

        suppressed = false;
        current = index;

        // A page that now refuses is skipped by recursing further back; if nothing earlier
        // accepts, navigation restarts forward from page 0.
        if (!step.loadSettings(app, false, 2, index, -1)) {
            if (goBack()) {
                return true;
            } else {
                current = -1;

                return advance(1);
            }
        }

        panel = this.panel;

        panel.getFactory().setText(panel, Integer.toString(index));

        present = hasPreviousStep();
        backButton.setVisible(present);

        // Next, Finish and Retry stay hidden until handleState receives the state that shows them.
        nextButton.setVisible(false);
        finishButton.setVisible(false);
        retryButton.setVisible(false);

        runStep(step);

        return true;
    }

    /**
     * Stores the current page with storeSettings, then shows the first page after it that accepts
     * loadSettings and appends that page to history. direction is 1 for Next and 4 for Finish.
     * Returns false and clears current when no later page accepts, and true whenever it stays or
     * moves.
     */
    private boolean advance(int direction) {
        boolean present;
        int index;
        int status;
        SessionController step;
        hob.ui.ValueComponent panel;

        index = current + 1;

        if (current >= 0 && current <= steps.length) {
            // storeSettings status 2 keeps the current page silently. Any other nonzero status, a
            // suppressed state, or the pressed button (Finish for direction 4, else Next) not
            // enabled also keeps the page, and hides Next and Finish.
            status = steps[current].storeSettings(app, direction);

            if (status == 2) {
                return true;
            } else if (status != 0 || suppressed
                    || !(direction == 4 ? finishButton.isComponentEnabled() : nextButton.isComponentEnabled())) {
                suppressed = false;

                nextButton.setVisible(false);
                finishButton.setVisible(false);

                return true;
            }
        }

        // Pages that refuse are skipped, so their indexes never enter history.
        while (index < stepCount) {
            if (steps[index].loadSettings(app, false, direction, index, marker)) {
                panel = this.panel;
                panel.getFactory().setText(panel, Integer.toString(index));

                step = steps[index];

                current = index;

                // After visiting pages 0, 2 and 5, history holds 0, 2, 5 and historySize is 3.
                history[historySize] = index;
                ++historySize;

                present = hasPreviousStep();
                backButton.setVisible(present);

                nextButton.setVisible(false);
                finishButton.setVisible(false);
                retryButton.setVisible(false);

                runStep(step);

                return true;
            }

            ++index;
        }

        current = -1;

        return false;
    }

    /**
     * Asks the current page with fireStep(3), which also sets marker, and stays if it answers 1.
     * Otherwise it walks history from newest to oldest for the first page accepting loadSettings
     * with argument 3, cuts history just after it and shows it again. If none accepts, history and
     * current are left unchanged and the result is false.
     */
    public boolean rewind() {
        int j;
        int i;
        int index;
        SessionController step;
        SessionController[] steps;
        hob.ui.ValueComponent panel;
        boolean present;

        if (historySize > 0) {
            if (fireStep(3) == 1) {
                suppressed = false;

                return true;
            }
        }

        suppressed = false;

        j = historySize;
        index = -1;
        steps = this.steps;

        while (j > 0) {
            i = history[j - 1];

            if (steps[i]
                    .loadSettings(app, false, 3, i, marker)) {
                index = i;

                step = steps[index];

                // j counts entries up to and including the chosen page: history 0, 2, 5 with page
                // 5 refusing and page 2 accepting leaves 0, 2.
                historySize = j;
                current = index;

                panel = this.panel;
                panel.getFactory().setText(panel, Integer.toString(index));

                present = hasPreviousStep();
                backButton.setVisible(present);

                nextButton.setVisible(false);
                finishButton.setVisible(false);
                retryButton.setVisible(false);

                runStep(step);

                return true;
            }

            --j;
        }

        return false;
    }

    /**
     * Last ordinary state accepted by handleState; tokens never reach this field.
     */
    public int getStatus() {
        return state;
    }

    /**
     * The wizard itself, which is the object its synchronized navigation locks on.
     */
    public Object getMonitor() {
        return this;
    }

    /**
     * Event-queue callback: events from postEvent carry an Integer state and an argument and go to
     * handleState. A "ShowCert" value from any other source posts state 12 through flush; ==
     * matches only the interned literal, not an equal String built at run time.
     */
    public void accept(Object source, Object data) {
        int state;
        Object[] arguments;

        if (source == this) {
            arguments = (Object[]) data;

            state = ((Integer) arguments[0]).intValue();

            handleState(state, arguments[1]);
        } else if (data == "ShowCert") {
            flush();
        }
    }

    synchronized void handleState(int state, Object argument) {
        boolean active;

        // While a token is pending, every other state is dropped; with pendingToken 0x80000003, a
        // queued state 1 is discarded until 0x80000003 arrives.
        if (pendingToken != 0) {
            if (pendingToken == state) {
                pendingToken = 0;
            } else {
                return;
            }
        }

        // tokens posted by fireStep only release the pending token
        if ((state & 0x80000000) != 0) {
            return;
        }

        this.state = state;

        switch (state) {
        case 0:
            nextButton.setVisible(false);
            finishButton.setVisible(false);

            break;
        // Next shows when a later page accepts, and Finish shows when none does or canFinish
        // allows it; this state also lifts suppression.
        case 1:
            active = hasNextStep();
            suppressed = false;

            nextButton.setVisible(active);
            finishButton.setVisible(!active || canFinish());

            break;
        // States 2 and 3 both act on whichever of Next and Finish is enabled; 2 prefers Next and 3
        // prefers Finish.
        case 2:
            if (nextButton.isComponentEnabled()) {
                advance(1);
            } else if (finishButton.isComponentEnabled()) {
                showFinish();
            }

            break;
        case 3:

            if (finishButton.isComponentEnabled()) {
                showFinish();

            } else if (nextButton.isComponentEnabled()) {
                advance(1);
            }

            break;
        // Shows Next but sets suppressed, so the next advance stays and hides both buttons; Finish
        // shows only when current is the last page index.
        case 4:
            suppressed = true;

            nextButton.setVisible(true);
            finishButton.setVisible(current + 1 == stepCount);

            break;
        case 6:
            // With one history entry or none there is no earlier page, so Back is left as it is.
            if (historySize <= 1) {
                break;
            }

            active = hasPreviousStep();
            backButton.setVisible(active);

            break;
        case 7:

            backButton.setVisible(true);

            break;
        case 8:

            backButton.setVisible(false);

            break;
        case 9:

            retryButton.setVisible(true);

            break;
        case 10:

            retryButton.setVisible(false);

            break;
        case 11:
            rewind();

            break;
        case 12:
            abort();

            break;
        // The argument is the six-element array packed by reportError.
        case 13:
            showErrorDialog((Object[]) argument);
            break;
        default:
            app.reportError("startup wizard - unknown state " + state);
            break;
        }
    }

    /**
     * Queues the state with no argument instead of handling it here; pages and fireStep both
     * report through this.
     */
    public void setStep(int state) {
        postEvent(state, null);
    }

    private void postEvent(int state, Object argument) {
        // States are delivered asynchronously on the UI event queue through accept, never
        // handled inline.
        hob.ui.WindowSupport.getInstance().postEvent2(new hob.ui.CallbackEvent(this, this,
                new Object[] { new Integer(state), argument }));
    }

    /**
     * Finish is advance with direction 4, which checks the Finish button's enabled state instead
     * of Next's.
     */
    private void showFinish() {
        advance(4);
    }

    public synchronized void disconnect() {
        backButton.setVisible(false);
        nextButton.setVisible(false);
        finishButton.setVisible(false);
    }

    /**
     * Also clears pendingRequest, so a display timer that is already scheduled does nothing when
     * it fires.
     */
    public synchronized void wake() {
        backButton.setVisible(false);
        nextButton.setVisible(false);
        finishButton.setVisible(false);

        pendingRequest = null;
    }

    public ChannelFactory2 getHandler() {
        return callbacks;
    }

    /**
     * Called outside the monitor before Back, Retry and Cancel, for tree row 2, and after a
     * runStep failure.
     */
    private void stopCurrentStep() {
        SessionController step;

        step = currentStep();

        if (step != null) {
            step.onReset();
        }
    }

    public void actionPerformed(ActionEvent e) {
        String label;

        label = e.getActionCommand();

        handleCommand(label);
    }

    /**
     * Maps the one-letter commands from the buttons, the Enter binding and the error dialog; H
     * calls resume on the shown page and A opens the about dialog. Unknown letters are ignored.
     * Because locks are reentrant, it can also run from showErrorDialog while handleState already
     * holds the monitor.
     */
    private void handleCommand(String command) {
        if (command.equals("B")) {
            stopCurrentStep();

            synchronized (this) {
                goBack();
            }

        } else if (command.equals("N")) {

            synchronized (this) {
                advance(1);
            }

        } else if (command.equals("F")) {

            synchronized (this) {
                showFinish();
            }

        } else if (command.equals("R")) {
            stopCurrentStep();

            synchronized (this) {
                rewind();
            }

        } else if (command.equals("C")) {
            stopCurrentStep();

            synchronized (this) {
                fireStep(5);

                callbacks.begin();
            }

        } else if (command.equals("H")) {
            int current;

            current = this.current;

            if (current >= 0 && current < stepCount) {
                SessionController step = steps[current];

                step.resume();
            }
        } else if (command.equals("A")) {
            RdpSettings2 settings;

            settings = app;

            RemoteSupport.buildAboutDialog(hob.ui.WidgetFactory.findContainer(panel),
                    settings.getHomeDir(), settings.getBaseUrl()).getCount();

        } else if (command.equals("E")) {

            synchronized (this) {
                if (finishButton.isComponentEnabled()) {
                    advance(4);
                } else if (nextButton.isComponentEnabled()) {
                    advance(1);
                }
            }
        }
    }

    /**
     * Tree row 2 ends the wizard the way Cancel does, except that begin runs after the monitor is
     * released; any other row returns false.
     */
    public boolean test(hob.ui.TreeComponent table, int row) {
        if (row == 2) {
            stopCurrentStep();

            synchronized (this) {
                fireStep(5);
            }

            callbacks.begin();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts state 12, so abort runs later on the event queue, under the monitor.
     */
    public void flush() {
        setStep(12);
    }

    /**
     * Only acts with a dialog set: marks the wizard aborted, enables the dialog, collapses it if
     * it is a tree and calls end.
     */
    private void abort() {
        hob.ui.BaseComponent button;

        button = dialog;

        if (button != null) {
            aborted = true;

            button.setEnabled(true);

            if (button instanceof hob.ui.TreeComponent) {
                ((hob.ui.TreeComponent) button).collapseAll();
            }

            callbacks.end();
        }
    }

    /**
     * Packs the six values in parameter order and posts state 13; showErrorDialog reads them back
     * by the same positions.
     */
    public void reportError(String detail,
            String message,
            String command,
            String hint,
            String information,
            Throwable failure) {
        Object[] arguments;

        arguments = new Object[6];
        arguments[0] = detail;
        arguments[1] = message;
        arguments[2] = command;
        arguments[3] = hint;
        arguments[4] = information;
        arguments[5] = failure;

        postEvent(13, arguments);
    }

    private void showErrorDialog(Object[] arguments) {
        int i;
        int selection;
        String[] commands;
        String[] labels;
        String[] titles;

        commands = new String[5];
        labels = new String[5];
        titles = new String[5];

        i = 0;

        // Offers only the navigation buttons that are currently enabled. labels keeps the same
        // order, so a selection index maps back to its command letter.
        if (backButton.isComponentEnabled()) {
            commands[i] = "BACK";
            titles[i] = RdpConstants.BACK_LABEL;
            labels[i] = "B";

            ++i;
        }

        if (nextButton.isComponentEnabled()) {
            commands[i] = "NEXT";
            titles[i] = RdpConstants.NEXT_LABEL;
            labels[i] = "N";

            ++i;
        }

        if (retryButton.isComponentEnabled()) {
            commands[i] = "RETRY";
            titles[i] = RdpConstants.RETRY_LABEL;
            labels[i] = "R";

            ++i;
        }

        if (finishButton.isComponentEnabled()) {
            commands[i] = "FINISH";
            titles[i] = RdpConstants.FINISH_LABEL;
            labels[i] = "F";

            ++i;
        }

        if (cancelButton.isComponentEnabled()) {
            commands[i] = "CANCEL";
            titles[i] = RdpConstants.CANCEL_LABEL;
            labels[i] = "C";

            ++i;
        }

        // Titles and commands are cut to i entries so the dialog offers only enabled buttons;
        // labels keeps its full length, but every index below i stays valid.
        titles = CoreUtils.truncateStrings(titles, i);
        commands = CoreUtils.truncateStrings(commands, i);

        selection = owner.reportError((String) arguments[0],
                (String) arguments[1], titles, -1, (String) arguments[2],
                (String) arguments[3], (String) arguments[4],
                (Throwable) arguments[5], commands);

        // A negative selection aborts the wizard. Otherwise, with only Back and Cancel enabled,
        // selection 1 maps to "C".
        if (selection < 0) {
            abort();
        } else {
            handleCommand(labels[selection]);
        }
    }

    public boolean isAborted() {
        return aborted;
    }

    /*
     * display timer scheduled by start()
     */
    public void handle(TimerJob job) {
        // Runs when the timer fires. A null pendingRequest, cleared by wake or an earlier run,
        // posts nothing; otherwise state 12 is posted and the request is cleared, so the timer
        // acts only once.
        synchronized (this) {
            if (pendingRequest == null) {
                return;
            }

            flush();

            pendingRequest = null;
        }
    }
}
