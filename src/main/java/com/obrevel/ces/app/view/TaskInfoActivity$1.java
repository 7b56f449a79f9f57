package com.obrevel.ces.app.view;

/**
 * Applies a field relation rule to the drawn form on the thread the handler belongs to.
 */
class TaskInfoActivity$1
implements Runnable {
    final TaskInfoActivity activity;
    final String rule;

    TaskInfoActivity$1(TaskInfoActivity taskInfoActivity, String string) {
        this.activity = taskInfoActivity;
        this.rule = string;
    }

    /**
     * Requires parser to be set, which holds once a detail has been drawn.
     */
    public void run() {
        this.activity.parser.doRelation(this.rule, this.activity.mainlayout);
    }
}
