/*
 * Sets the host's label view text to the host label followed by "()" and invalidates it so it
 * redraws.
 */
package cn.domob.data;

final class RefreshTask implements Runnable {
   final AdContainer host;

   RefreshTask(AdContainer host) {
      this.host = host;
   }

   @Override
   public final void run() {
      // The label is part of the format pattern; an empty argument gives label plus "()".
      String text = String.format(this.host.label + "(%s)", "");
      this.host.labelView.setLabel(text);
      this.host.labelView.invalidate();
   }
}
